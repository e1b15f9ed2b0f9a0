/*
 * Shows the live video and status of a remote camera device on this monitor phone, talking to it
 * over UDP through a bound BackgroundService. Each packet from the service arrives in UdpCallback:
 * its control part updates battery, Wi‑Fi, orientation, camera, flash and video state, and its
 * video frame goes into a sorted buffer that feeds the decoder once six frames are held. Outgoing
 * state lives in controlMonitorToCamera, which user actions, sensor callbacks and a periodic timer
 * change and send with sendCameraControl; a changed timeUpdate stamp marks a deliberate change for
 * the other side. Connection state comes from timeLastUpdate, checked by a repeating timer; if
 * nothing arrives during the first wait, a QR scanner starts to learn the camera's address. Fields
 * such as connect, surfaceInit and the two control objects are shared by the UI thread, timer
 * threads and service callbacks, and UI changes are posted with runOnUiThread.
 */
package com.solvolor.babymonitor;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Size;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Sensor, Wi‑Fi, battery, click and seek bar events all arrive through these interfaces; their
 * values are stored in fields and copied into the next outgoing control packet.
 */
public class RemoteCameraActivity extends AppCompatActivity implements
        OrientationSensor.CallBackOrientationSensor,
        UserWiFi.CallBackWiFi,
        UserBattery.BatteryCallback, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener{

    private static final String TAG = "RemoteCameraActivity";

    /**
     * View the decoded video is drawn into; its rotation and scale are set by adaptiveImageSize,
     * and it is set to null in onDestroy.
     */
    private TextureView mDecoderView = null;
    /**
     * Created from the texture in onSurfaceTextureAvailable and released when the texture is
     * destroyed; the decoder is configured with it.
     */
    private Surface surface = null;
    private VideoDecoder videoDecoder;
    private RelativeLayout panelCamera;
    private ImageView iconCamera;
    private RelativeLayout panelParent;
    private RelativeLayout panelRestTime;
    private ImageView iconMonitor;
    private TextView myBatteryText;
    private TextView cameraBatteryText;
    private NetworkProtocolParsing networkProtocolParsing = new NetworkProtocolParsing();
    /**
     * True once the decoder has been configured from a config frame; onPause resets it with the
     * decoder so a new decoder configures again.
     */
    private boolean videoDecoderConfigured = false;
    private ImageView iconBatteryCamera;
    private ImageView iconBatteryMonitor;
    private ImageView iconDisconnect;
    /**
     * True only between texture available and texture destroyed; decoding and orientation-driven
     * transforms wait for it.
     */
    private boolean surfaceInit = false;
    private RelativeLayout panelParentHelp;
    private RelativeLayout parentActivity;
    private RelativeLayout textTargetQr;
    private ImageView qrFace;
    private TextView timeRestFree;
    /**
     * Last orientation code reported by the camera, one of the 0–3 values adaptiveImageSize
     * handles; a change in a packet triggers a new transform.
     */
    private int orientationRemoteCamera = 3;
    /**
     * Local rotation from the orientation sensor, compared with the Surface.ROTATION_* values and
     * copied into every outgoing packet.
     */
    private int mOrientation = 0;
    /**
     * Null until the texture is first available; the first availability also applies
     * transformImage.
     */
    private Size sizeImage;
    /**
     * Short side divided by long side of the video view, used to shrink the picture when it is
     * turned by 90 or 270 degrees.
     */
    private float mScale = 1.f;
    /**
     * Camera address; it stays empty until a broadcast, the intent extra or a scanned QR code
     * supplies one, and sendCameraControl sends nothing while it is empty.
     */
    private String remoteIp = "";
    private int mAngle = 0;
    private int myWifiPower = 0;
    private int myBattery = 0;
    /**
     * Wall-clock time of the last received packet; the connection timer declares a disconnect when
     * it is older than CONNECT_TIMEOUT.
     */
    private long timeLastUpdate = 0;
    private int currentCameraNum = 0;
    private int monitorBatteryCharge = 0;
    private ProgressBar progressBarLoad;
    /**
     * Protocol version from the last packet; the graph and smart-mode icon are shown only when it
     * is above 1.
     */
    private int versionProtocolCamera = 0;
    /**
     * Copied into every outgoing packet; set to 1 by connectDevice or a scanned QR code.
     */
    private int enableTransmitCamera = 0;
    private RelativeLayout panelTapOnVideo;
    /**
     * Set by onBackPressed so that onPause does not send a video-off packet while leaving.
     */
    private boolean flagPushBack = false;
    /**
     * Stays true until the first camera packet shuts the scanner down; onRestart restarts scanning
     * while it is true.
     */
    private boolean barcodeRunning = true;
    /**
     * Outgoing state: clicks and incoming packets change its fields, and sendCameraControl fills
     * the rest and serialises it.
     */
    private NetworkProtocolControl controlMonitorToCamera = new NetworkProtocolControl();
    /**
     * Replaced by the control part of each new camera packet; clicks read the camera's reported
     * state from here.
     */
    private NetworkProtocolControl controlCameraToMonitor = new NetworkProtocolControl();
    /**
     * Number of the last handled camera control packet; starting at -1 lets the first packet count
     * as new unless it carries -1 itself.
     */
    private int numPacketControl = -1;
    /**
     * Incremented on each send and written into numPacket, so consecutive packets carry 0, 1, 2
     * and so on.
     */
    private int countSendControlPack = 0;
    private Timer timerWait;
    private UserWiFi userWiFi;
    private Timer timerControl;
    private int videoNumPacket = 0;
    /**
     * True from the first new camera packet until the connection timer sees no packets for
     * CONNECT_TIMEOUT.
     */
    private boolean connect = false;
    /**
     * Last timeUpdate seen from the camera; camera-side changes are applied only when the stamp
     * differs.
     */
    private long controlTimeUpdate = 0;
    private OrientationSensor orientationSensor;
    private TextView silence;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    private Timer timerHide;
    private Timer timerConnect;
    private Timer timerCheckViewBuy;
    /**
     * Static, so it is shared by every instance; it is replaced from the intent extra in onCreate
     * and by each broadcast, and its buy flag decides the rest-time panel and the timeout action.
     */
    private static BroadcastConnectStruct udpBroadcastInfo = new BroadcastConnectStruct();
    /**
     * Static jitter buffer keyed by frame number, so frames come out lowest number first
     * regardless of arrival order.
     */
    private static SortedMap<Integer, NetworkProtocol.Frame> sortedFrameBuffer = new TreeMap<>();
    private DrawGraph drawGraph;
    private SurfaceView barcodeView;
    private BackgroundService service;
    private boolean bgServiceConnection = false;
    private UsersDataBase uDataBase;
    private UserBattery battery;
    private RelativeLayout controlPanel;
    private UserSoundPlayer soundPlayer;
    private Rating rating;
    /**
     * Frame chosen for decoding by the current packet; null when fewer than six frames are
     * buffered or cloning fails.
     */
    private NetworkProtocol.Frame workFrame;
    private ImageView iconSmartMode;
    private ImageView iconFlash;
    private ImageView iconCameraRotate;
    private ImageView iconPause;

    private SeekBar volumeBar;
    private ImageView iconVolume;
    private RelativeLayout panelVolume;
    /**
     * Set when the user leaves through the home action or the buy panel; onPause then keeps the
     * connection timer running, and onStart clears it.
     */
    private boolean userPressHint = false;
    private UserSettings userSettings;

    /**
     * These three callbacks are handed to the service in onServiceConnected.
     */
    private final UdpCallback udpCallback = new UdpCallback();
    private final RestTimerCallback restTimerCallback = new RestTimerCallback();
    private final BillingCallback billingCallback = new BillingCallback();

    /**
     * Billing results are accepted and ignored on this screen.
     */
    private class BillingCallback implements BackgroundService.ServiceBillingCallback {

        @Override
        public void billingPurchasesComplete(boolean buy) {
        }

        @Override
        public void billingPurchasesAvailable(Map<String, SkuDetails> maps) {
        }
    }

    /**
     * Receives the free-use timer events that the service runs once startUserTimer is called in
     * onServiceConnected.
     */
    private class RestTimerCallback implements BackgroundService.ServiceTimerCallback {
        @Override
        public void tOut() {
            // The timeout only matters when restrictions are on, nothing was purchased and this is
            // the free build.
            if(UserSettings.enableRestriction && !BackgroundService.isPurchased() && UserSettings.paidVersion == 0) {
                if(udpBroadcastInfo != null) {
                    // If the camera side reported a purchase, the timeout is ignored; otherwise
                    // the disconnect sound plays and the screen is left.
                    if (!udpBroadcastInfo.buy) {
                        soundPlayer.play(R.raw.child_disconnect, 5, 400);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        });
                    }
                } else {
                    // Without broadcast info there is no purchase flag to check, so the screen is
                    // always left; sound and back press both run on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            soundPlayer.play(R.raw.child_disconnect, 8, 400);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onBackPressed();
                                }
                            });
                        }
                    });
                }
            }
        }

        @Override
        public void tRest(int ms) {
            // setTimeRest divides the value by 60 and shows whole minutes, so 150 is shown as 2.
            setTimeRest(ms);
        }
    }

    private class UdpCallback implements BackgroundService.ServiceCallback {
        /**
         * Runs for every packet the service delivers; control handling depends on role and packet
         * number, while graph, frame buffering and the timestamp run for every packet.
         */
        @Override
        public void udpReceive(NetworkProtocol np) {
            // Only packets sent by the camera side update control state.
            if (np.control.control.role == MainActivity.ROLE_CHILDREN) {

                // A repeated packet number means the same control packet again, so its state is
                // not reapplied.
                if (numPacketControl != np.control.numPacket) {
                    numPacketControl = np.control.numPacket;

                    // First new packet after start or after a disconnect: mark connected, hide the
                    // QR help, restart the connection watchdog and recheck the buy panel.
                    if (!connect) {
                        connect = true;
                        setBarcodeHelpVisible(false);
                        startTimerConnect();
                        checkViewBuyPanel();
                    }
                    setPowerWifi(iconCamera, np.control.wifi.level);
                    setBatteryCharge(iconBatteryCamera, cameraBatteryText, np.control.battery.charge, np.control.battery.level);
                    // The view transform is recomputed only when the camera's orientation changes
                    // and the view size is known; a nonzero camera number selects the front-camera
                    // branch.
                    if (orientationRemoteCamera != np.control.orientation.angle) {
                        orientationRemoteCamera = np.control.orientation.angle;
                        if (sizeImage != null) {
                            if (np.control.control.cameraNum == 0) {
                                adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, false);
                            } else {
                                adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, true);
                            }
                        }
                    }
                    // The first camera packet ends QR scanning; camera and detector are released
                    // on the UI thread, and the control timer is restarted only if a detector
                    // existed.
                    if (barcodeRunning) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (cameraSource != null) {
                                    cameraSource.stop();
                                    cameraSource.release();
                                    cameraSource = null;
                                }
                                if (barcodeDetector != null) {
                                    barcodeDetector.release();
                                    barcodeDetector = null;
                                    startTimerControl();
                                }
                                barcodeRunning = false;
                                qrFace.setVisibility(View.GONE);
                                barcodeView.setVisibility(View.GONE);
                            }
                        });
                    }
					
					// Kept for clicks and timers, which read the camera's reported flash, camera
					// number and video state from it.
					controlCameraToMonitor = np.control;
					
					// Дополнительная проверка чтобы не выполнять лишние действия если со стороны камеры новый пакет еще не
					// пришел. Такое может случится когда мы отослали пакет управления а камера еще не пришла с рекомендациями
					// и не прислала соответсвующий пакет.
					if (controlCameraToMonitor.control.timeUpdate != controlTimeUpdate) {
						controlTimeUpdate = controlCameraToMonitor.control.timeUpdate;
						
						// Camera switch confirmed by the camera: redo the transform and show the
						// flash icon only for camera 0.
						if (controlCameraToMonitor.control.cameraNum != currentCameraNum) {
							currentCameraNum = controlCameraToMonitor.control.cameraNum;

							if (controlCameraToMonitor.control.cameraNum == 0) {
								adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, false);
							} else {
								adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, true);
							}

							if (currentCameraNum == 0) {
								setVisibleIconFlash(true);
							} else {
								setVisibleIconFlash(false);
							}
						}
						// The camera's flash state is copied into the outgoing state so the next
						// periodic packet does not undo it; flash 1 selects the icon_flash_off
						// drawable, anything else icon_flash_on.
						if (controlMonitorToCamera.control.flash != controlCameraToMonitor.control.flash) {
							controlMonitorToCamera.control.flash = controlCameraToMonitor.control.flash;
							if (controlCameraToMonitor.control.flash == 1) {
								setFlashIcon(false);
							} else {
								setFlashIcon(true);
							}
						}
						// Every changed camera packet refreshes the purchase flag sent back to the
						// camera.
						if (BackgroundService.isPurchased()) {
							controlMonitorToCamera.control.payment = 1;
						} else {
							controlMonitorToCamera.control.payment = 0;
						}
						// In smart mode the camera decides whether video runs; when it turns video
						// on, graph averaging goes back to 5 on the transition, and when off, the
						// video is hidden, the change is echoed at once and the graph restarts
						// with averaging 1.
						if(controlMonitorToCamera.control.smartMode == 1) {
							if (controlCameraToMonitor.control.videoEnabled == 1) {
								if (controlMonitorToCamera.control.videoEnabled != controlCameraToMonitor.control.videoEnabled) {
									drawGraph.setAverage(5);
								}
								controlMonitorToCamera.control.videoEnabled = 1;
								setDecoderVisible(1);
							} else {
								controlMonitorToCamera.control.videoEnabled = 0;
								setDecoderVisible(0);
								sendCameraControl(true);
								drawGraph.setAverage(1);
								drawGraph.clear();
							}
						}
					}
                }
            }
            // Stored for every packet, whatever its role, and read by setIconsVisible.
            versionProtocolCamera = np.verProtocol;

            // updateGraph keeps the low 16 bits and caps at 100, so 0x10050 plots 80 and 250 plots
            // 100.
            updateGraph(np.control.control.fft);

            // Reset first so a packet that does not complete the buffer decodes nothing.
            workFrame = null;
            // A frame with an already buffered number replaces the older one, so the buffer does
            // not grow.
            sortedFrameBuffer.put(np.video.numFrame, np.video);
            // Decoding waits until six frames are held, then takes the lowest number; e.g. frames
            // 10, 12, 11, 13, 14, 15 release frame 10 and leave five, and each later packet adds
            // one and releases one.
            if(sortedFrameBuffer.size() >= 6) {
                try {
                    workFrame = (NetworkProtocol.Frame) Objects.requireNonNull(sortedFrameBuffer.get(sortedFrameBuffer.firstKey())).clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                // The lowest entry is removed even when cloning failed, so a failed clone loses
                // that frame.
                sortedFrameBuffer.remove(sortedFrameBuffer.firstKey());
            }
            videoNumPacket = np.video.numFrame;

            // The decoder is configured once, from the first released frame that carries config
            // data while the surface exists; frames before that are dropped.
            if((videoDecoder != null) && (workFrame != null)) {
                if ((workFrame.config_frame != null) && (surfaceInit) && (!videoDecoderConfigured)) {
                    videoDecoder.configure(surface, MainActivity.WIDTH, MainActivity.HEIGHT, workFrame.config_frame);
                    videoDecoder.start();
                    videoDecoderConfigured = true;
                }
                // Frames are decoded only while the surface exists and the decoder reports it is
                // configured.
                if (surfaceInit) {
                    if (videoDecoder.isConfigure()) {
                        videoDecoder.decode(workFrame);
                    }
                }
            }
            // Any packet, of any role, keeps the connection alive for the watchdog.
            timeLastUpdate = System.currentTimeMillis();
        }

        @Override
        public void udpReceive(byte[] outData, int len) {
        }

        @Override
        public void udpBroadcastReceive(BroadcastConnectStruct data, String ip) {
            // The latest broadcast replaces the stored info even if it is null; its address is
            // used only when it is not empty, otherwise the previous remoteIp stays.
            udpBroadcastInfo = data;
            if((udpBroadcastInfo != null) && (udpBroadcastInfo.ip != null)) {
                if(!udpBroadcastInfo.ip.equals("")) {
                    remoteIp = udpBroadcastInfo.ip;
                }
            }
        }
    }

    /**
     * Tracks the video texture's life: it creates the output Surface, sets scale and rotation, and
     * gates decoding through surfaceInit.
     */
    private TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            // The decoder draws into this Surface wrapped around the view's texture.
            RemoteCameraActivity.this.surface = new Surface(mDecoderView.getSurfaceTexture());
            // Only the first time the texture becomes available is the 90-degree matrix applied.
            if(sizeImage == null) {
                transformImage(mDecoderView, width, height, Surface.ROTATION_90);
            }

            sizeImage = new Size(width, height);
            // For a 1080×1920 view the scale is 1080/1920 = 0.5625.
            mScale = calcScale(sizeImage);
            if(controlCameraToMonitor.control.cameraNum == 0) {
                adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, false);
            } else {
                adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, true);
            }
            // Set last, after the Surface and transform exist, because udpReceive starts decoding
            // as soon as it is true.
            surfaceInit = true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Clearing the flag stops decoding and transforms before the Surface is released.
            surfaceInit = false;
            if (RemoteCameraActivity.this.surface != null) {
                RemoteCameraActivity.this.surface.release();
                RemoteCameraActivity.this.surface = null;
            }
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen, screen kept on and fixed portrait; device rotation is followed with the
        // orientation sensor instead.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.remote_camera_activity);
        rating = new Rating(this);
        mDecoderView = findViewById(R.id.decoderView);
        iconCamera = findViewById(R.id.icon_wifi_camera_mon);
        panelCamera = findViewById(R.id.panelCameraMon);
        iconMonitor = findViewById(R.id.icon_wifi_parent_mon);
        panelParent = findViewById(R.id.panelParentMon);
        myBatteryText = findViewById(R.id.panel_battery_mon);
        cameraBatteryText = findViewById(R.id.panel_camera_battery_mon);
        barcodeView = findViewById(R.id.barcode);
        iconBatteryCamera = findViewById(R.id.icon_battery_camera_mon);
        iconBatteryMonitor = findViewById(R.id.icon_battery_monitor_mon);
        iconDisconnect = findViewById(R.id.icon_disconnect);
        iconCameraRotate = findViewById(R.id.icon_camera_rotate_pa);
        iconFlash = findViewById(R.id.icon_flash_pa);
        iconSmartMode = findViewById(R.id.icon_smart_mode);
        parentActivity = findViewById(R.id.parentActivity);
        textTargetQr = findViewById(R.id.textParentTargetQr);
        iconPause = findViewById(R.id.icon_pause_video_pa);
        controlPanel = findViewById(R.id.control_panel_pa);
        qrFace = findViewById(R.id.qr_face);
        timeRestFree = findViewById(R.id.textViewRestTimeParent);
        panelVolume = findViewById(R.id.panelVolume);
        volumeBar = findViewById(R.id.seekBarVolume);
        iconVolume = findViewById(R.id.iconVolume);
        panelRestTime = findViewById(R.id.panelRestTime);
        silence = findViewById(R.id.textViewSilence);
        panelTapOnVideo = findViewById(R.id.screen_tap_on_video);
        progressBarLoad = findViewById(R.id.progressBarLoad);
        ImageView image_graph = findViewById(R.id.imageViewGraph);
        drawGraph = new DrawGraph(image_graph, 120, 50, 1);
        // Graph averaging 5 is the value used while video is running; smart mode uses 1 and pause
        // 11.
        drawGraph.setAverage(5);

        panelRestTime.setOnClickListener(this);

        volumeBar.setOnSeekBarChangeListener(this);
        userSettings = new UserSettings(this);
        // Setting the bar fires onProgressChanged with fromUser false, which only stores the same
        // value and updates the icon.
        volumeBar.setProgress(userSettings.user_volume);
        AudioDecoder.setSoundValue(this, userSettings.user_volume);
        setIconVolume(userSettings.user_volume);

        panelParentHelp = findViewById(R.id.panelParentHelp);
        // Control buttons start hidden and are shown by startTimerHide on clicks once connected.
        buttonControlVisibility(false);
        userWiFi = new UserWiFi(this);
        userWiFi.registerCallBack(this);

        battery = new UserBattery(this );
        battery.setOnBatteryCallback(this);

        parentActivity.setOnClickListener(this);
        iconCameraRotate.setOnClickListener(this);
        iconFlash.setOnClickListener(this);
        iconPause.setOnClickListener(this);
        iconSmartMode.setOnClickListener(this);

        soundPlayer = new UserSoundPlayer(this);
        mDecoderView.setSurfaceTextureListener(textureListener);

        orientationSensor = new OrientationSensor(this);
        orientationSensor.registerCallBack(this);
        // The control timer may tick before any address is known; those ticks send nothing because
        // remoteIp is still empty.
        startTimerControl();

        runTimerCheckViewBuy();

        // Address from the previous screen's broadcast, used only when present and not empty.
        udpBroadcastInfo = (BroadcastConnectStruct) getIntent().getSerializableExtra("BROADCAST_INFO");
        if(udpBroadcastInfo != null) {
            if ((udpBroadcastInfo.ip != null) && (!udpBroadcastInfo.ip.equals(""))) {
                this.remoteIp = udpBroadcastInfo.ip;
            }
        }
    }

    /**
     * Asks the camera to start transmitting: sets the local address and enableTransmit, then sends
     * three control packets back to back, each with a new number and time stamp.
     */
    private void connectDevice() {
        if((remoteIp != null) && (userWiFi != null)) {
            if(!remoteIp.equals("")) {
                controlMonitorToCamera.control.ip = userWiFi.getWiFiIpAddress();
                enableTransmitCamera = 1;
                for (int i = 0; i < 3; i++) {
                    sendCameraControl(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        qrFace.setVisibility(View.GONE);
        setBarcodeHelpVisible(false);
        waitConnect();
        rating.viewAsk(10000);
    }

    /**
     * Polls every 100 ms for the first packet; the counter passes 25 on the 27th run, about 2.6 s
     * in, when the QR help and scanner start and the timer ends.
     */
    private void waitConnect() {
        if(timerWait != null) {
            timerWait.cancel();
            timerWait.purge();
            timerWait = null;
        }
        timerWait = new Timer();
        timerWait.schedule(new TimerTask() {
            int cnt = 0;
            @Override
            public void run() {
                if(!connect) {
                    if(cnt > 25) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setBarcodeHelpVisible(true);
                                startBarcode();
                            }
                        });

                        setVisiblePbLoad(false);
                        timerWait.cancel();
                        timerWait.purge();
                        timerWait = null;
                    }
                    cnt++;
                } else {
                    setVisiblePbLoad(false);
                    setBarcodeHelpVisible(false);
                    if(timerWait != null) {
                        timerWait.cancel();
                        timerWait.purge();
                        timerWait = null;
                    }
                }
            }
        },0, 100);
    }

    /**
     * For ROTATION_90 or ROTATION_270 it maps the view rectangle onto a centred rectangle with
     * swapped sides and turns it by 90 × (orientation − 2) degrees, which is −90 for ROTATION_90
     * (1) and +90 for ROTATION_270 (3); other rotations get the identity matrix. For a 1080×1920
     * view the x axis is stretched by 1920/1080 and y squeezed by 1080/1920 before turning.
     */
    public void transformImage(TextureView textureView, int viewWidth, int viewHeight, int orientation) {
        if(textureView == null) return;
        try {
            Matrix matrix = new Matrix();
            RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
            RectF bufferRect = new RectF(0, 0, viewHeight, viewWidth);
            float centerX = viewRect.centerX();
            float centerY = viewRect.centerY();
            if (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270) {
                bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
                matrix.postScale(1, 1, centerX, centerY);
                matrix.postRotate(90 * ((float) orientation - 2), centerX, centerY);
            }
            textureView.setTransform(matrix);
        } catch (Exception  err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns the short side over the long side, at most 1; 1920×1080 and 1080×1920 both give
     * 0.5625.
     */
    private float calcScale(Size sizeImage) {
        float k;
        if(sizeImage.getHeight() >= sizeImage.getWidth()) {
            k = (float)sizeImage.getWidth() / (float)sizeImage.getHeight();
        } else {
            k = (float)sizeImage.getHeight() / (float)sizeImage.getWidth();
        }
        return k;
    }

    /**
     * Метод определения позиции для картинки на поверхности TextureView.
     * @param textureView TextureView - конкретный объект который подлежит манипуляции.
     * @param localScale - если необходимо задать свой масштаб.
     * @param angleRemote - Угол ориентации с удаленной стороны.
     * @param localCurrentOrientation - Текущая (на данный момент) ориентация локального девайса.
     * @param frontCamera - признак поворота изображения на 180 градусов.
     */
    private void adaptiveImageSize(final TextureView textureView, final float localScale, int angleRemote, int localCurrentOrientation, boolean frontCamera) {

        // In every listed case the picture is turned by 0 or 180 with scale 1, or by 90 or 270
        // with the reduced localScale so the turned picture fits the portrait view; codes outside
        // 0–3 leave angle 0 with localScale.
        float scale = localScale;
        float angle = 0;

        // Example: local 0 with remote 1 turns the view 90 degrees at scale 0.5625 for a 1080×1920
        // view, while remote 0 or 2 keep full size and choose 0 or 180 by the camera flag.
        if(localCurrentOrientation == 0) {
            if (angleRemote == 0) {
                if(frontCamera) {
                    angle = 0;
                } else {
                    angle = 180;
                }
                scale = 1;
            } else if (angleRemote == 1) {
                angle = 90;
            }else if (angleRemote == 2) {
                if(!frontCamera) {
                    angle = 0;
                } else {
                    angle = 180;
                }
                scale = 1;
            }else if (angleRemote == 3) {
                angle = 270;
            }
        } else if(localCurrentOrientation == 1) {
            if (angleRemote == 0) {
                angle = 90;
                if(!frontCamera) {
                    angle = 270;
                }
            } else if (angleRemote == 1) {
                angle = 180;
                scale = 1;
            } else if (angleRemote == 2) {
                angle = 90;
            } else if (angleRemote == 3) {
                angle = 0;
                scale = 1;
            }
        } else if(localCurrentOrientation == 2) {
            if (angleRemote == 0) {
                if(!frontCamera) {
                    angle = 0;
                } else {
                    angle = 180;
                }
                scale = 1;
            } else if (angleRemote == 1) {
                angle = 270;
            } else if (angleRemote == 2) {
                if(!frontCamera) {
                    angle = 180;
                } else {
                    angle = 0;
                }
                scale = 1;
            } else if (angleRemote == 3) {
                angle = 90;
            }
        } else if(localCurrentOrientation == 3) {
            if (angleRemote == 0) {
                if(!frontCamera) {
                    angle = 90;
                } else {
                    angle = 270;
                }
            } else if (angleRemote == 1) {
                angle = 0;
                scale = 1;
            } else if (angleRemote == 2) {
                angle = 270;
            } else if (angleRemote == 3) {
                angle = 180;
                scale = 1;
            }

        }
        final float scaleValue = scale;
        final float angleValue = angle;

        // Callers include the service callback and sensor threads, so the view changes are posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (textureView != null) {
                    textureView.setScaleX(scaleValue);
                    textureView.setScaleY(scaleValue);
                    textureView.setRotation(angleValue);
                }
            }
        });
    }

    private void setVisiblePbLoad(final boolean v) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(v) progressBarLoad.setVisibility(View.VISIBLE);
                else progressBarLoad.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * All status icons follow the device angle, but the graph, rest-time text and volume panel
     * only flip between 0 and 180; for example 270 flips them to 180 while 90 keeps them at 0.
     */
    private void setAnglePanel(final int angle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                panelCamera.setRotation(angle);
                panelParent.setRotation(angle);
                iconDisconnect.setRotation(angle);
                iconCameraRotate.setRotation(angle);
                iconFlash.setRotation(angle);
                iconPause.setRotation(angle);
                iconSmartMode.setRotation(angle);
                panelTapOnVideo.setRotation(angle);
                silence.setRotation(angle);

                if((angle == 0) || (angle == 90)) {
                    drawGraph.setRotation(0);
                    timeRestFree.setRotation(0);
                    panelVolume.setRotation(0);
                } else {
                    drawGraph.setRotation(180);
                    timeRestFree.setRotation(180);
                    panelVolume.setRotation(180);
                }
            }
        });
    }

    /**
     * Watchdog run every 2000 ms after a 1000 ms delay; each run compares the age of the last
     * packet with CONNECT_TIMEOUT, updates icons, plays the disconnect sound, retries
     * connectDevice while disconnected and reports the state to the service.
     */
    private void startTimerConnect() {
        if(timerConnect != null) {
            timerConnect.cancel();
            timerConnect.purge();
            timerConnect = null;
        }
        timerConnect = new Timer();
        timerConnect.scheduleAtFixedRate(new TimerTask() {
            long timeSoundPlay = 0;

            @Override
            public void run() {
                // Going from connected to silent: clear the flag, show the disconnect icon, hide
                // the panels, hide the silence label in smart mode and reset the pause icon to its
                // running state.
                if(((System.currentTimeMillis() - timeLastUpdate) >= MainActivity.CONNECT_TIMEOUT) && (connect)) {
                    connect = false;
                    setIconConnection(false);
                    setIconsVisible(false);
                    if(controlMonitorToCamera.control.smartMode == 1) setVisibleIconSilence(0);
                    setVisibilityVideoEnable(1);
                } else {
                    if(connect) {
                        setIconsVisible(true);
                    }
                    setIconConnection(true);
                }

                // While silent the sound repeats at most once per SOUND_DISCONNECT_INTERVAL,
                // counted from the previous play.
                if((System.currentTimeMillis() - timeLastUpdate) >= MainActivity.CONNECT_TIMEOUT) {
                    if((System.currentTimeMillis() - timeSoundPlay) > MainActivity.SOUND_DISCONNECT_INTERVAL) {
                        timeSoundPlay = System.currentTimeMillis();
                        soundPlayer.play(R.raw.child_disconnect);
                    }
                    setIconConnection(false);
                }
                // Each tick while disconnected sends the three-packet connect request again.
                if(!connect) connectDevice();

                if(service != null) {
                    service.putConnect(connect);
                }
            }
        },1000, 2000);
    }

    private void stopTimerConnect() {
        if(timerConnect != null) {
            timerConnect.cancel();
            timerConnect.purge();
            timerConnect = null;
        }
    }

    private void setVisibleIconSilence(final int visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(visible == 1) {
                    silence.setVisibility(View.VISIBLE);
                } else {
                    silence.setVisibility(View.INVISIBLE);
                }
            }
        });


    }

    /**
     * Levels 0 to 5 select an icon; any other value leaves the current image unchanged.
     */
    private void setPowerWifi(final ImageView icon, final int power) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(power == 0) {
                    icon.setImageResource(R.drawable.icon_wifi_0);
                } else if(power == 1) {
                    icon.setImageResource(R.drawable.icon_wifi_1);
                } else if(power == 2) {
                    icon.setImageResource(R.drawable.icon_wifi_2);
                } else if(power == 3) {
                    icon.setImageResource(R.drawable.icon_wifi_3);
                } else if(power == 4) {
                    icon.setImageResource(R.drawable.icon_wifi_4);
                } else if(power == 5) {
                    icon.setImageResource(R.drawable.icon_wifi_5);
                }
            }
        });
    }

    /**
     * Text shows the level with a percent sign, red at or below BATTERY_LOW_LEVEL; the icon is
     * picked from charging (charge 1) or not, crossed with low or normal level.
     */
    private void setBatteryCharge(final ImageView icon, final TextView text, final int charge, final int level ) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text.setText(level + "%");
                if(level <= MainActivity.BATTERY_LOW_LEVEL) {
                    text.setTextColor(getResources().getColor(R.color.panel_text_red));
                } else {
                    text.setTextColor(getResources().getColor(R.color.panel_text));
                }
                if(charge == 1) {
                    if(level <= MainActivity.BATTERY_LOW_LEVEL) {
                        icon.setImageResource(R.drawable.icon_battery_charging_low);
                    } else {
                        icon.setImageResource(R.drawable.icon_battery_charging);
                    }
                } else {
                    if(level <= MainActivity.BATTERY_LOW_LEVEL) {
                        icon.setImageResource(R.drawable.icon_battery_low_level);
                    } else {
                        icon.setImageResource(R.drawable.icon_battery);
                    }
                }
            }
        });
    }

    /**
     * Showing reveals the graph and smart-mode icon only for camera protocol versions above 1;
     * hiding always removes them.
     */
    private void setIconsVisible(final boolean value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(value) {
                    panelCamera.setVisibility(View.VISIBLE);
                    if(versionProtocolCamera > 1 ) {
                        drawGraph.setVisibility(View.VISIBLE);
                        iconSmartMode.setVisibility(View.VISIBLE);
                    }
                } else {
                    panelCamera.setVisibility(View.INVISIBLE);
                    drawGraph.setVisibility(View.GONE);
                    iconSmartMode.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setIconConnection(final boolean value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(value) {
                    iconDisconnect.setVisibility(View.INVISIBLE);
                } else {
                    iconDisconnect.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Starts a QR-only scan on the back camera preview; a code containing KEY_WORD_CONNECT gives
     * the camera address and triggers an immediate control send with transmit enabled.
     */
    private void startBarcode() {
        // a scanner started before is let go first
        if (cameraSource != null) cameraSource.release();
        if (barcodeDetector != null) barcodeDetector.release();
        barcodeDetector =
                new BarcodeDetector.Builder(this)
                        .setBarcodeFormats(Barcode.QR_CODE)
                        .build();

        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                .setAutoFocusEnabled(true)
                .build();

        qrFace.setVisibility(View.VISIBLE);

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() != 0) {
                    // The address is the text after the first KEY_WORD_CONNECT.length()
                    // characters, so it is the remainder when the code begins with the keyword.
                    if(barcodes.valueAt(0).displayValue.
                            contains(MainActivity.KEY_WORD_CONNECT)) {
                        remoteIp = barcodes.valueAt(0).displayValue.substring(MainActivity.KEY_WORD_CONNECT.length());
                        controlMonitorToCamera.control.ip = userWiFi.getWiFiIpAddress();
                        enableTransmitCamera = 1;
                        sendCameraControl(true);
                        if(remoteIp == null) remoteIp = "";
                    }
                }
            }
        });
        barcodeView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        if(barcodeView != null) {
            try {
                // Without camera permission the preview is not started and the method returns
                // quietly.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // A failure to open the camera only shows a retry toast; the scanner objects stay
                // assigned.
                cameraSource.start(barcodeView.getHolder());
            } catch (IOException ie) {
                ie.printStackTrace();
                Toast.makeText(this, "Retry", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "Retry", Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    private void setBarcodeHelpVisible(final boolean value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(value) {
                    textTargetQr.setVisibility(View.VISIBLE);
                    panelParentHelp.setVisibility(View.VISIBLE);
                } else {
                    textTargetQr.setVisibility(View.INVISIBLE);
                    panelParentHelp.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Synchronized because the control timer, UI clicks, the QR detector and the service callback
     * all call it and share the outgoing object and counter. Nothing happens, not even a counter
     * step, while the address is unknown or empty.
     */
    private synchronized void sendCameraControl(boolean update) {
        if(remoteIp != null) {
            if(!remoteIp.equals("")) {
                controlMonitorToCamera.numPacket = countSendControlPack++;
                controlMonitorToCamera.control.role = MainActivity.ROLE_PARENT;
                controlMonitorToCamera.control.enableTransmit = enableTransmitCamera;
                // Only deliberate changes pass true and stamp the current time, truncated to int;
                // periodic sends repeat the last stamp, so the camera can tell a new request from
                // a repeat by comparing stamps.
                if(update) controlMonitorToCamera.control.timeUpdate = (int) System.currentTimeMillis();
                controlMonitorToCamera.battery.level = myBattery;
                controlMonitorToCamera.battery.charge = monitorBatteryCharge;
                controlMonitorToCamera.wifi.level = myWifiPower;
                controlMonitorToCamera.orientation.angle = mOrientation;
                if(userWiFi != null) {
                    controlMonitorToCamera.control.ip = userWiFi.getWiFiIpAddress();
                }
                NetworkProtocol np = new NetworkProtocol();
                np.control = controlMonitorToCamera;
                byte[] data = networkProtocolParsing.serialise(np);
                // Sent through the service when it is bound; before binding the packet is built
                // and dropped.
                if(service != null) service.udpSend(data, data.length, remoteIp);
            }
        }
    }

    private void setFlashIcon(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(enable) {
                    iconFlash.setImageResource(R.drawable.icon_flash_on);
                } else {
                    iconFlash.setImageResource(R.drawable.icon_flash_off);
                }
            }
        });
    }

    /**
     * Shows the controls and volume panel and hides them after TIME_BUTTON_HIDE, except in smart
     * mode; a new call cancels the pending hide.
     */
    private void startTimerHide() {
        if(timerHide != null) {
            timerHide.cancel();
            timerHide = null;
        }
        buttonControlVisibility(true);
        timerHide = new Timer();
        timerHide.schedule(new TimerTask() {
            @Override
            public void run() {

                if(controlMonitorToCamera.control.smartMode == 0) {
                    buttonControlVisibility(false);
                }
            }
        }, MainActivity.TIME_BUTTON_HIDE);
    }

    private void buttonControlVisibility(final boolean value) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(value) {
                    controlPanel.setVisibility(View.VISIBLE);
                    panelVolume.setVisibility(View.VISIBLE);
                } else {
                    controlPanel.setVisibility(View.INVISIBLE);
                    panelVolume.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * State 1 shows video and hides the silence label; any other state hides video and shows the
     * label only in smart mode.
     */
    private void setDecoderVisible(final int state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mDecoderView != null) {
                    if (state == 1) {
                        mDecoderView.setVisibility(View.VISIBLE);
                        silence.setVisibility(View.INVISIBLE);
                    } else {
                        mDecoderView.setVisibility(View.INVISIBLE);
                        if(controlMonitorToCamera.control.smartMode == 1) {
                            silence.setVisibility(View.VISIBLE);
                        } else {
                            silence.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        });
    }

    private void setVisibleIconFlash(final boolean b) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(b) {
                    iconFlash.setVisibility(View.VISIBLE);
                } else {
                    iconFlash.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * State 1 means video running: pause icon, tap overlay removed; otherwise play icon with the
     * overlay shown.
     */
    private void setVisibilityVideoEnable(final int state) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(state == 1) {
                    iconPause.setImageResource(R.drawable.icon_pause);
                    panelTapOnVideo.setVisibility(View.GONE);
                } else {
                    iconPause.setImageResource(R.drawable.icon_play);
                    panelTapOnVideo.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Smart mode hides the video and the flash, rotate and pause buttons; leaving it shows video
     * again, with the flash button only for camera 0.
     */
    private void setSmartMode(final int state) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setIconSmartMode(state);
                if(state == 1) {

                    setDecoderVisible(0);
                    iconFlash.setVisibility(View.INVISIBLE);
                    iconCameraRotate.setVisibility(View.INVISIBLE);
                    iconPause.setVisibility(View.INVISIBLE);
                } else {

                    setDecoderVisible(1);
                    if(controlMonitorToCamera.control.cameraNum == 0) {
                        iconFlash.setVisibility(View.VISIBLE);
                    } else {
                        iconFlash.setVisibility(View.INVISIBLE);
                    }
                    iconCameraRotate.setVisibility(View.VISIBLE);
                    iconPause.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Periodic send with update false, every CONTROL_PERIOD_UPDATE ms, so the camera keeps getting
     * this side's status without a new change stamp; a previous timer is cancelled first.
     */
    private void startTimerControl() {
        if(timerControl != null) {
            timerControl.cancel();
            timerControl.purge();
            timerControl = null;
        }
        timerControl = new Timer();
        timerControl.schedule(new TimerTask() {
            @Override
            public void run() {
                sendCameraControl(false);
            }
        },0, MainActivity.CONTROL_PERIOD_UPDATE);
    }

    /**
     * Same schedule as startTimerControl and the same timerControl field, so either call replaces
     * the other's timer.
     */
    private void startTimer() {
        if(timerControl != null) {
            timerControl.cancel();
            timerControl.purge();
            timerControl = null;
        }
        timerControl = new Timer();
        timerControl.schedule(new TimerTask() {
            @Override
            public void run() {
                sendCameraControl(false);
            }
        },0, MainActivity.CONTROL_PERIOD_UPDATE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int currentOrientation = newConfig.orientation;
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else {

        }
    }

    /**
     * Shows whole minutes by integer division, e.g. 119 shows 1.
     */
    private void setTimeRest(final int seconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int min = seconds / 60;
                String text = getResources().getString(R.string.timeRestClockIconPart1) +
                        " " + min + getResources().getString(R.string.minutes) + getResources().getString(R.string.timeRestClockIconPart2);
                timeRestFree.setText(text);
            }
        });
    }

    /**
     * Masking to 16 bits drops the upper half of the received int before the cap at 100.
     */
    private void updateGraph(final int value) {
       runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int result = value & 0xffff;
                if(result > 100) result = 100;
                drawGraph.add(result);
            }
        });
    }

    private void setIconSmartMode(final int on) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(on == 1) {
                    iconSmartMode.setImageResource(R.drawable.cry_baby_green);
                } else {
                    iconSmartMode.setImageResource(R.drawable.cry_baby_white);
                }
            }
        });
    }

    /**
     * Camera 0 uses the plain icon; any other camera number uses the green one.
     */
    private void setCameraRotate(final int cameraNum) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(cameraNum == 0) {
                    iconCameraRotate.setImageResource(R.drawable.icon_camera_rotate);
                } else {
                    iconCameraRotate.setImageResource(R.drawable.icon_camera_rotate_green);
                }
            }
        });
    }

    @Override
    public void orientationSensorDataUpdate(int orientation, int angle) {
        if(mOrientation != orientation) {
            mOrientation = orientation;

            if(surfaceInit) {
                if(controlCameraToMonitor.control.cameraNum == 0) {
                    adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, false);
                } else {
                    adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, true);
                }
            }
        }
        mOrientation = orientation;
        // Maps Surface.ROTATION_* to degrees; an unknown value keeps the previous mAngle.
        if(mOrientation == Surface.ROTATION_0) {
            mAngle = 0;
        } else if(mOrientation == Surface.ROTATION_90) {
            mAngle = 90;
        } else if(mOrientation == Surface.ROTATION_180) {
            mAngle = 180;
        } else if(mOrientation == Surface.ROTATION_270) {
            mAngle = 270;
        }
        setAnglePanel(mAngle);
    }

    @Override
    public void callBackWiFiPower(int power) {
        setPowerWifi(iconMonitor, power);
        myWifiPower = power;
    }

    @Override
    public void callBackWiFiStatus(boolean status) {

    }

    @Override
    public void callBackWiFiConnect(boolean connect) {

    }

    @Override
    public void callBackResultAlertDialog(boolean result) {
    }

    @Override
    public void onBatteryStatusUpdate(int level, int charge) {
        myBattery = level;
        monitorBatteryCharge = charge;
        setBatteryCharge(iconBatteryMonitor, myBatteryText, charge, level);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cameraActivity) {
        } else if (v.getId() == R.id.icon_camera_rotate_pa) {
            // Switching cameras is allowed only while the camera reports video on; otherwise a
            // toast explains it is disabled.
            if (controlCameraToMonitor.control.videoEnabled == 1) {
                if (controlCameraToMonitor.control.cameraNum == 0) {
                    controlMonitorToCamera.control.cameraNum = 1;
                    // При переключении камеры на фронтальную флеш выключается
                    setFlashIcon(true);
                    controlMonitorToCamera.control.flash = 0;
                } else {
                    controlMonitorToCamera.control.cameraNum = 0;
                }
                // The transform and flash icon are updated at once from the requested camera,
                // before the camera confirms.
                if (controlMonitorToCamera.control.cameraNum == 0) {
                    adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, false);
                    setVisibleIconFlash(true);
                } else {
                    adaptiveImageSize(mDecoderView, mScale, orientationRemoteCamera, mOrientation, true);
                    setVisibleIconFlash(false);
                }
                setCameraRotate(controlMonitorToCamera.control.cameraNum);
                sendCameraControl(true);
            } else {
                Toast.makeText(this, getResources().getString(R.string.camera_disabled), Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.icon_flash_pa) {
            // Flash toggles only while the camera reports camera 0, starting from the camera's
            // reported flash state.
            if (controlCameraToMonitor.control.cameraNum == 0) {
                if (controlCameraToMonitor.control.flash == 1) {
                    setFlashIcon(true);
                    controlMonitorToCamera.control.flash = 0;
                } else {
                    setFlashIcon(false);
                    controlMonitorToCamera.control.flash = 1;
                }
                sendCameraControl(true);
            }
        } else if (v.getId() == R.id.icon_pause_video_pa) {
            // Pause toggles from the camera's reported video state; graph averaging 11 while
            // paused, 5 while playing.
            if (controlCameraToMonitor.control.videoEnabled == 1) {
                controlMonitorToCamera.control.videoEnabled = 0;
                drawGraph.setAverage(11);
            } else {
                controlMonitorToCamera.control.videoEnabled = 1;
                drawGraph.setAverage(5);
            }
            sendCameraControl(true);
            setVisibilityVideoEnable(controlMonitorToCamera.control.videoEnabled);
            setDecoderVisible(controlMonitorToCamera.control.videoEnabled);
        } else if (v.getId() == R.id.icon_smart_mode) {
            // Entering smart mode turns video off and restarts the graph with averaging 1; leaving
            // it turns video on with averaging 5.
            if (controlMonitorToCamera.control.smartMode == 1) {
                controlMonitorToCamera.control.smartMode = 0;
                controlMonitorToCamera.control.videoEnabled = 1;
                drawGraph.setAverage(5);
            } else {
                controlMonitorToCamera.control.smartMode = 1;
                controlMonitorToCamera.control.videoEnabled = 0;
                drawGraph.clear();
                drawGraph.setAverage(1);
            }
            setVisibilityVideoEnable(1);
            setSmartMode(controlMonitorToCamera.control.smartMode);
            sendCameraControl(true);
        } else if (v.getId() == R.id.panelRestTime) {
            // Before opening the purchase screen, video is stopped and the hint flag keeps the
            // connection watchdog alive through onPause.
            controlMonitorToCamera.control.videoEnabled = 0;
            sendCameraControl(true);
            userPressHint = true;
            Intent i = new Intent(this, BuyActivity.class);
            startActivity(i);

        }

        // Any click while connected shows the controls and restarts their hide delay.
        if(connect) {
            startTimerHide();
        }
    }
    /**
     * With restrictions on, the rest-time panel is hidden when this device paid, it is the paid
     * build, or the camera side reports a purchase; otherwise it is shown only when view_buy is
     * set, and left as it is when not.
     */
    private void checkViewBuyPanel() {

        if(UserSettings.enableRestriction) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(!BackgroundService.isPurchased() && UserSettings.paidVersion == 0) {

                        if(udpBroadcastInfo != null) {
                            if(udpBroadcastInfo.buy) {
                                panelRestTime.setVisibility(View.GONE);
                            } else {
                                if (UserSettings.view_buy) {
                                    panelRestTime.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (UserSettings.view_buy) {
                                panelRestTime.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        panelRestTime.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Started only when view_buy is false at creation; every second after a one-second delay it
     * rechecks the static flags, so a later change of view_buy or purchase state updates the
     * panel.
     */
    private void runTimerCheckViewBuy() {
        if(!UserSettings.view_buy) {
            timerCheckViewBuy = new Timer();
            timerCheckViewBuy.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkViewBuyPanel();
                }
            },1000, 1000);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            AudioDecoder.setSoundValue(this, progress);
            if(connect) {
                startTimerHide();
            }
        }
        userSettings.user_volume = progress;
        userSettings.set(UserSettings.USER_VOLUME, progress);
        setIconVolume(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * 70 and above shows full, 30 to 69 middle, below 30 minimum.
     */
    private void setIconVolume(final int value) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(value >= 70) {
                    iconVolume.setImageResource(R.drawable.icon_volume_full);
                } else if ((value >= 30) && (value < 70)){
                    iconVolume.setImageResource(R.drawable.icon_volume_middle);
                } else {
                    iconVolume.setImageResource(R.drawable.icon_volume_min);
                }
            }
        });
    }

    private void setIconVolumeRotate(final int angle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iconVolume.setRotation(angle);
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeBar.setProgress(AudioDecoder.getSoundValue(this));
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed to onBackPressed.
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
           onBackPressed();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        flagPushBack = true;

        finish();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        controlMonitorToCamera.control.videoEnabled = 0;
        sendCameraControl(true);
        userPressHint = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = new Intent(this, BackgroundService.class);
        intent.putExtra("ACTIVITY", RemoteCameraActivity.class.getSimpleName());
        bgServiceConnection = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        userPressHint = false;
    }

    /**
     * A new decoder is created whenever none exists, and the next packet asks the camera for video
     * again; the watchdog resumes only if already connected.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onPause releases the decoder and stops the connection timer, also when the screen was not stopped
        if (videoDecoder == null) {
            videoDecoder = new VideoDecoder();
            controlMonitorToCamera.control.videoEnabled = 1;
        }
        if(connect) {
            startTimerConnect();
        }
        if(service != null) {
            service.setTypeOutData(2);
        }
    }

    /**
     * The watchdog stops unless the user left by the home action or the buy panel; video-off is
     * sent unless leaving by back; the decoder is released and marked unconfigured for the next
     * onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if(!userPressHint) stopTimerConnect();

        if(!flagPushBack) {
            controlMonitorToCamera.control.videoEnabled = 0;
            sendCameraControl(true);
        }

        if (videoDecoder != null) {
            videoDecoder.releaseResource();
            videoDecoder = null;
            videoDecoderConfigured = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Scanning resumes only while no camera packet has arrived yet.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (barcodeRunning) startBarcode();
    }

    /**
     * Stops every timer and the scanner, tells the service the connection is down, stops the usage
     * timer, unbinds if bound and releases the Wi‑Fi helper and the Surface.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (uDataBase != null) uDataBase.release();

        if (timerCheckViewBuy != null) {
            timerCheckViewBuy.cancel();
            timerCheckViewBuy.purge();
            timerCheckViewBuy = null;
        }

        if(service != null) {
            service.putConnect(false);
            service.stopUserTimer();
        }
        if(bgServiceConnection) unbindService(serviceConnection);

        if (timerWait != null) {
            timerWait.cancel();
            timerWait.purge();
            timerWait = null;
        }

        if (userWiFi != null) {
            userWiFi.stop();
            userWiFi = null;
        }

        if (timerControl != null) {
            timerControl.cancel();
            timerControl.purge();
            timerControl = null;
        }

        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }

        if (barcodeDetector != null) {
            barcodeDetector.release();
            barcodeDetector = null;
        }

        if (timerHide != null) {
            timerHide.cancel();
            timerHide.purge();
            timerHide = null;
        }

        stopTimerConnect();

        if (surface != null) {
            surface.release();
            surface = null;
        }
        mDecoderView = null;
        finish();
    }

    /**
     * On bind: register the three callbacks, set output type 2, try to connect at once, and start
     * the free-use timer only with restrictions on, nothing purchased, the free build and no
     * second-device purchase.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iBinder) {
            service = ((BackgroundService.LocalBinder) iBinder).getService();
            service.setOnUdpCallback(udpCallback);
            service.setOnBillingCallback(billingCallback);
            service.setOnTimerCallback(restTimerCallback);
            service.setTypeOutData(2);
            bgServiceConnection = true;
            connectDevice();
            if(UserSettings.enableRestriction) {
                if(!BackgroundService.isPurchased() && UserSettings.paidVersion == 0) {
                    if(!BackgroundService.getAppBuySecondDevice()) {
                        service.startUserTimer();
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // With the service gone, sendCameraControl drops packets and the watchdog stops
            // reporting until the next bind.
            service = null;
        }
    };
}
