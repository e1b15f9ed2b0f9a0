/*
 * Runs the camera end of a baby-monitor link: it streams encoded video and audio over UDP to a
 * monitor device and applies the monitor's commands. Encoder callbacks (OnVideoDataAvailable,
 * OnAudioDataAvailable) build NetworkProtocol packets, serialise them, split them into blocks and
 * hand each block to the bound BackgroundService for sending to the IP address the monitor
 * reported. Incoming packets arrive through UdpCallback, which replaces controlMonitorToCamera and
 * copies camera number, flash, smart mode and video state into controlCameraToMonitor. That second
 * object rides in every outgoing packet, and a periodic timer refreshes it through
 * sendCameraControl. A second timer drops the connection when no monitor packet has been accepted
 * for CONNECT_TIMEOUT, and shows the QR code again.
 */
package com.solvolor.babymonitor;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends AppCompatActivity implements UserCamera.CallBackUserCamera, TextureView.SurfaceTextureListener, View.OnClickListener, OrientationSensor.CallBackOrientationSensor, AudioCoder.Callback, UserWiFi.CallBackWiFi, UserBattery.BatteryCallback {

    private static final String TAG = "CameraActivity";

    //---------------------------------------------
    private TextureView mCameraView;

    private BarcodeGenerate barcodeGenerate = new BarcodeGenerate();

    private UserWiFi userWiFi;

    private UserCamera userCamera;

    private UserBattery battery;

    private OrientationSensor orientationSensor;

    private ImageView iconWifiCamera;
    private ImageView iconWifiMonitor;
    private RelativeLayout panelCamera;
    private RelativeLayout panelParent;
    private RelativeLayout iconConnection;
    private RelativeLayout cameraActivity;
    private RelativeLayout panelTapOnVideo;
    private ImageView imageViewQrCode;
    private ImageView iconBatteryCamera;
    private ImageView iconBatteryMonitor;
    private TextView cameraBatteryText;
    private TextView remoteBatteryText;
    private TextView fps;

    //---------------------------------------------
    private int cameraBattery = 0;
    private int cameraBatteryCharge = 0;

    /**
     * Time of the last accepted monitor packet; the connect timer compares it with
     * CONNECT_TIMEOUT.
     */
    private long timeLastUpdate = 0L;
    /**
     * Time of the last audio-driven send in idle smart mode, limiting such sends to one per
     * PERIOD_SEND_SMART_MODE.
     */
    private long smartModeTimer = 0L;

    private NetworkProtocolParsing networkProtocolParsing = new NetworkProtocolParsing();
    private ControlParsing controlParsing = new ControlParsing();

    private static String myIpAddress;
    /**
     * Empty until a monitor packet supplies an IP; both send paths skip the network while it is
     * empty.
     */
    private static String remoteIpAddress = "";

    private static BroadcastConnectStruct udpBroadcastInfo = new BroadcastConnectStruct();

    /**
     * Replaced as a whole object by the UDP receive callback and read from the encoder and timer
     * threads, hence volatile.
     */
    private volatile NetworkProtocolControl controlMonitorToCamera = new NetworkProtocolControl();
    private NetworkProtocolControl controlCameraToMonitor = new NetworkProtocolControl();

    private Timer timerControl, timerHide, timerConnect;

    private BackgroundService service;

    //---------------------------------------------
    private int mOrientation = 0;
    private int mAngle = 0;
    private int wifiPower = 10;
    /**
     * Packs the detected frequency into the upper 16 bits and the clamped amplitude into the lower
     * 16; cry detection masks with 65535 to read only the amplitude.
     */
    private static int fftResult = 0;
    /**
     * Amplitude threshold for counting a loud audio frame: SMART_MODE_SENSE_VOLUME while idle in
     * smart mode, 25 during a transmit window, 80 outside smart mode.
     */
    private int cryVolume = MainActivity.SMART_MODE_SENSE_VOLUME;

    private int countFrame = 0;
    private int countAudioFrame = 0;

    /**
     * Codec config frame and its capture time, attached to every outgoing packet. The time is the
     * low 32 bits of currentTimeMillis.
     */
    private int videoConfTime = 0;
    private byte[] videoConfFrame;

    private boolean flagPushBack = false;
    private boolean barcodeVisible = false;

    /**
     * Starts at -1 so the first monitor packet, whatever its number, counts as new unless it also
     * carries -1.
     */
    private int numPacketControl = -1;
    private int countSendControlPack = 0;

    /**
     * Set only by the UDP callback on the first accepted packet and cleared only by the connect
     * timer; the encoder callbacks send nothing while it is false.
     */
    private volatile boolean connect = false;

    private long controlTimeUpdate = 0;

    private AudioCoder audioCoder;

    /**
     * Audio frames waiting to ride along with the next outgoing packet; both encoder callbacks
     * lock it before reading or draining it.
     */
    private final ArrayList<NetworkProtocol.Frame> audio = new ArrayList<>();

    private boolean bgServiceConnection = false;
    /**
     * Consecutive loud audio frames seen in smart mode.
     */
    private int countCry = 0;


    //--------------------------------------------------------
    long timeTransmitInSmartMode = 0L;
    boolean transmitInSmartMode   = false;

    //---------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Full screen with the screen kept on, because the device runs unattended as a camera.
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.camera_activity);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mCameraView = findViewById(R.id.cameraTextureView);
        iconWifiCamera = findViewById(R.id.icon_wifi_camera_ca);
        iconWifiMonitor = findViewById(R.id.icon_wifi_parent_ca);
        panelCamera = findViewById(R.id.panelCameraCam);
        panelParent = findViewById(R.id.panelParentCam);
        imageViewQrCode = findViewById(R.id.imageViewQrCodeSmall);
        cameraBatteryText = findViewById(R.id.panel_battery_ca);
        remoteBatteryText = findViewById(R.id.panel_battery_pa);
        iconBatteryCamera = findViewById(R.id.icon_battery_camera_ca);
        iconBatteryMonitor = findViewById(R.id.icon_battery_monitor_ca);
        iconConnection = findViewById(R.id.rlConnection);
        cameraActivity = findViewById(R.id.cameraActivity);
        panelTapOnVideo = findViewById(R.id.screen_tap_on_video);

        // Start on camera 0 with video on; onStart uses these values to start the camera.
        controlCameraToMonitor.control.cameraNum = 0;
        controlCameraToMonitor.control.videoEnabled = 1;

        cameraActivity.setOnClickListener(this);
        panelTapOnVideo.setOnClickListener(this);

        userWiFi = new UserWiFi(CameraActivity.this);
        userWiFi.registerCallBack(this);

        battery = new UserBattery(CameraActivity.this);
        battery.setOnBatteryCallback(this);

        orientationSensor = new OrientationSensor(this);
        orientationSensor.registerCallBack(this);

        userCamera = new UserCamera(this, mCameraView);
        userCamera.registerCallBack(this);
        userCamera.setOrientation(getWindowManager().getDefaultDisplay().getRotation());

        audioCoder = new AudioCoder();
        audioCoder.setOnAudioDataAvailable(this);
        audioCoder.start();

        // The connect timer starts ticking before any monitor packet arrives, so the connection
        // overlay appears after the first timeout.
        startTimerConnect();

        setComponentsAngle(mAngle);

        startTimerControl();

        // Broadcast details handed over by the launching activity in the BROADCAST_INFO extra.
        udpBroadcastInfo = (BroadcastConnectStruct) getIntent().getSerializableExtra("BROADCAST_INFO");

    }

    //---------------------------------------------
    @Override
    public void OnCameraReady(boolean stat) {

    }

    //---------------------------------------------
    @Override
    public void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // The QR code is drawn here rather than in onCreate, after the layout has been set up, so
        // the monitor can scan this device's address at once.
        updateBarcode();

    }

    //---------------------------------------------
    @Override
    public void OnAudioDataAvailable(byte[] data, int length, int flags) {

        // Audio is only queued while a monitor is connected; otherwise the chunk is dropped.
        if (connect) {

            synchronized (audio) {

                NetworkProtocol.Frame audioFrame = new NetworkProtocol.Frame();

                // Audio frames carry their own counter, separate from the video frame counter.
                audioFrame.numFrame = countAudioFrame;
                audioFrame.flags = flags;

                ++countAudioFrame;

                controlCameraToMonitor.control.fft = fftResult;

                // A cry needs six loud frames in a row: countCry rises 0 to 5 on the first five,
                // and the sixth opens the window. countCry is not reset when the window opens, so
                // every later loud frame restarts it at once.
                if ((fftResult & 65535) >= cryVolume && controlMonitorToCamera.control.smartMode == 1) {

                    if (countCry >= 5) {

                        timeTransmitInSmartMode = System.currentTimeMillis();

                        fftResult = 0;

                        transmitInSmartMode = true;

                        // Lowering the threshold during the window lets quieter sound keep
                        // extending it, because each trigger resets timeTransmitInSmartMode.
                        cryVolume = 25;

                    } else countCry++;

                } else {

                    countCry = 0;

                }

                // Smart mode: video is normally off and is turned on only for the window after a
                // cry.
                if (controlMonitorToCamera.control.smartMode == 1){

                    if (transmitInSmartMode) {

                        if (controlCameraToMonitor.control.videoEnabled == 0) {

                            // Stamps timeUpdate in the control block before video is switched back
                            // on.
                            sendCameraControl(true);

                        }

                        controlCameraToMonitor.control.videoEnabled = 1;

                        controlMonitorToCamera.control.videoEnabled = 1;

                        sendCameraControl(true);

                        setDecoderVisible(1);

                    }

                    // Outside an open window this test is true on every audio frame, so idle smart
                    // mode keeps forcing video off on both control objects and resets the
                    // threshold each time.
                    if (System.currentTimeMillis() - timeTransmitInSmartMode >= MainActivity.TIME_SMART_MODE_TRANSMIT_ENABLE) {

                        transmitInSmartMode = false;

                        cryVolume = MainActivity.SMART_MODE_SENSE_VOLUME;

                        controlCameraToMonitor.control.videoEnabled = 0;

                        controlMonitorToCamera.control.videoEnabled = 0;

                    }

                    // Preview visibility follows videoEnabled on each audio frame while smart mode
                    // is on.
                    setDecoderVisible(controlCameraToMonitor.control.videoEnabled);

                } else {

                    transmitInSmartMode = false;

                    // Outside smart mode the threshold is 80; it goes back to
                    // SMART_MODE_SENSE_VOLUME only once the expiry branch runs in smart mode.
                    cryVolume = 80;

                }

                //-------------------

                if (controlMonitorToCamera.control.smartMode == 0 || transmitInSmartMode) {

                    // Sound is included only outside smart mode or inside a transmit window.
                    // Otherwise an empty frame is queued, so frame numbers and flags still reach
                    // the monitor.
                    audioFrame.data = new byte[length];
                    System.arraycopy(data, 0, audioFrame.data, 0, length);

                } else {

                    audioFrame.data = new byte[0];

                }

                audio.add(audioFrame);

                //-------------------
                if (controlMonitorToCamera.control.videoEnabled == 0 || transmitInSmartMode) {

                    // Audio-driven packets carry empty video data. They go out when video is off,
                    // because then no video callback drains the audio queue, and during a
                    // smart-mode window.
                    NetworkProtocol np = new NetworkProtocol();

                    np.video.flags = flags;
                    np.video.numFrame = countFrame;
                    np.video.data = new byte[0];

                    np.video.config_frame = videoConfFrame;
                    np.timeConfig = videoConfTime;

                    // The queue is copied before clearing, because the same list keeps collecting
                    // frames after this packet is built.
                    np.audio = (ArrayList<NetworkProtocol.Frame>) audio.clone();
                    audio.clear();

                    np.control = controlCameraToMonitor;

                    // The monitor's own IP comes from its latest control block, so the destination
                    // follows whatever address it last reported.
                    remoteIpAddress = controlMonitorToCamera.control.ip;


                    // Sends when the smart-mode interval has passed, when smart mode is off, or
                    // when a window is open. Idle smart mode thus sends a keep-alive with queued
                    // empty frames at most once per PERIOD_SEND_SMART_MODE.
                    if ((System.currentTimeMillis() - smartModeTimer > MainActivity.PERIOD_SEND_SMART_MODE) || (controlMonitorToCamera.control.smartMode == 0) || transmitInSmartMode) {

                        smartModeTimer = System.currentTimeMillis();

                        if (!remoteIpAddress.equals("")) {

                            NetworkDataManage networkDataManage = new NetworkDataManage();

                            byte[] data_send = networkProtocolParsing.serialise(np);
                            // The serialised packet is split into blocks that fit in datagrams;
                            // pack is given the video frame number along with the data.
                            networkDataManage.split.pack(data_send, np.video.numFrame);

                            int quantityBlocks = networkDataManage.split.getQuantityBlocks();

                            for (int i = 0; i < quantityBlocks; i++) {

                                // Blocks are silently skipped until onServiceConnected has stored
                                // the service.
                                if (service != null) {

                                    service.udpSend(networkDataManage.split.getDataBlock(i), networkDataManage.split.getLengthBlock(i), remoteIpAddress);

                                }

                            }

                        }

                    }
                }
            }
        }

    }

    //---------------------------------------------
    @Override

    public void OnFftResult(int freq, int amplitude) {
        // Amplitude is clamped so it cannot spill into the frequency bits; for example freq 440
        // and amplitude 70000 give (440 << 16) | 65535.
        if (amplitude > 0xffff)
            amplitude = 0xffff;
        fftResult = (freq << 16) | (amplitude & 0xffff);
    }

    //---------------------------------------------
    @Override
    public void OnVideoDataAvailable(byte[] data, int length, int flags) {

        // The codec config buffer is kept so every later packet can carry it along with its
        // capture time.
        if (flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {

            videoConfFrame = new byte[length];

            System.arraycopy(data, 0, videoConfFrame, 0, length);

            videoConfTime = (int) System.currentTimeMillis();

        }

        // Video goes out when enabled or during a smart-mode window. The config frame above is
        // still stored while video is off.
        if ((controlCameraToMonitor.control.videoEnabled == 1) || transmitInSmartMode) {

            if (connect) {

                NetworkProtocol np = new NetworkProtocol();

                np.video.flags = flags;
                np.video.numFrame = countFrame;
                // The encoder's buffer is referenced, not copied; it is serialised below within
                // this same call.
                np.video.data = data;

                np.video.config_frame = videoConfFrame;
                np.timeConfig = videoConfTime;

                // Any queued audio is attached to this video packet. If the queue is empty,
                // np.audio stays at whatever NetworkProtocol sets it to.
                synchronized (audio) {
                    if (audio.size() > 0) {
                        np.audio = (ArrayList<NetworkProtocol.Frame>) audio.clone();
                        audio.clear();
                    }
                }

                np.control = controlCameraToMonitor;

                remoteIpAddress = controlMonitorToCamera.control.ip;

                if (!remoteIpAddress.equals("")) {

                    NetworkDataManage networkDataManage = new NetworkDataManage();

                    byte[] data_send = networkProtocolParsing.serialise(np);
                    networkDataManage.split.pack(data_send, np.video.numFrame);

                    int quantityBlocks = networkDataManage.split.getQuantityBlocks();

                    for (int i = 0; i < quantityBlocks; i++) {
                        if (service != null) {
                            service.udpSend(networkDataManage.split.getDataBlock(i), networkDataManage.split.getLengthBlock(i), remoteIpAddress);
                        }
                    }
                }

                // The video counter advances only for frames built while connected, whether or not
                // an IP was known.
                countFrame++;

            }

        }

    }

    //---------------------------------------------
    private void updateBarcode() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (userWiFi != null) {

                    // The QR payload is KEY_WORD_CONNECT followed by this device's Wi-Fi IP, which
                    // the monitor reads to find the camera.
                    myIpAddress = MainActivity.KEY_WORD_CONNECT + userWiFi.getWiFiIpAddress();

                    imageViewQrCode.setImageBitmap(barcodeGenerate.create(myIpAddress, MainActivity.BARCODE_SIZE, MainActivity.BARCODE_SIZE,
                            MainActivity.QR_CODE_COLOR_A, MainActivity.QR_CODE_COLOR_B));

                }

            }

        });
    }

    //---------------------------------------------
    private void setComponentsAngle(final int angle) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                panelCamera.setRotation(angle);
                panelParent.setRotation(angle);
                imageViewQrCode.setRotation(angle);
                iconConnection.setRotation(angle);
                panelTapOnVideo.setRotation(angle);

            }
        });

    }

    //---------------------------------------------
    private void setVisibleConnection(final int conn) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // 1 means a monitor is linked: hide the connecting overlay and show the parent
                // status panel.
                if (conn == 1) {

                    iconConnection.setVisibility(RelativeLayout.INVISIBLE);
                    panelParent.setVisibility(RelativeLayout.VISIBLE);
                    barcodeVisible = false;

                } else {

                    iconConnection.setVisibility(RelativeLayout.VISIBLE);
                    panelParent.setVisibility(RelativeLayout.INVISIBLE);

                    // barcodeVisible latches so the QR code is regenerated once per disconnect,
                    // not on every timer tick; linking clears it so the next loss refreshes the
                    // address.
                    if (!barcodeVisible) {

                        barcodeVisible = true;
                        updateBarcode();

                    }
                }

            }

        });

    }

    //---------------------------------------------
    private void setPowerWifi(ImageView icon, final int power) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Levels 0 to 5 choose an icon; any other value leaves the current icon unchanged.
                if (power == 0) {
                    icon.setImageResource(R.drawable.icon_wifi_0);
                } else if (power == 1) {
                    icon.setImageResource(R.drawable.icon_wifi_1);
                } else if (power == 2) {
                    icon.setImageResource(R.drawable.icon_wifi_2);
                } else if (power == 3) {
                    icon.setImageResource(R.drawable.icon_wifi_3);
                } else if (power == 4) {
                    icon.setImageResource(R.drawable.icon_wifi_4);
                }

                if (power == 5) {
                    icon.setImageResource(R.drawable.icon_wifi_5);
                }

            }
        });
    }

    //---------------------------------------------
    private void setBatteryCharge(final ImageView icon, final TextView text, final int charge, final int level) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Text turns red at or below BATTERY_LOW_LEVEL, and the icon uses the same
                // threshold within its charging or not-charging pair.
                text.setText(level + "%");
                if (level <= MainActivity.BATTERY_LOW_LEVEL) {
                    text.setTextColor(getResources().getColor(R.color.panel_text_red));
                } else {
                    text.setTextColor(getResources().getColor(R.color.panel_text));
                }

                if (charge == 1) {

                    if (level <= MainActivity.BATTERY_LOW_LEVEL) {
                        icon.setImageResource(R.drawable.icon_battery_charging_low);
                    } else {
                        icon.setImageResource(R.drawable.icon_battery_charging);
                    }

                } else {

                if (level <= MainActivity.BATTERY_LOW_LEVEL) {
                    icon.setImageResource(R.drawable.icon_battery_low_level);
                } else {
                    icon.setImageResource(R.drawable.icon_battery);
                }

            }
        }});
    }

    //---------------------------------------------
     private void sendCameraControl(boolean force) {

        // Does nothing until a monitor IP is known. It only refreshes fields of
        // controlCameraToMonitor, which goes out as np.control in the next audio or video packet.
        if (!controlMonitorToCamera.control.ip.equals("")) {

            // Each refresh gets a new packet number, the same kind of counter this class uses to
            // drop repeated monitor packets.
            controlCameraToMonitor.numPacket = countSendControlPack;
            ++countSendControlPack;

            controlCameraToMonitor.control.role = MainActivity.ROLE_CHILDREN;
            controlCameraToMonitor.control.enableTransmit = 1;

            // Only forced updates change timeUpdate, the field this class also checks on received
            // packets before applying commands; periodic refreshes leave it as it was.
            if (force) {
                controlCameraToMonitor.control.timeUpdate = (int) System.currentTimeMillis();
            }

            if (userWiFi != null) {
                controlCameraToMonitor.control.ip = userWiFi.getWiFiIpAddress();
            } else {
                controlCameraToMonitor.control.ip = "";
            }

            // Battery, Wi-Fi level and orientation come from the latest sensor callbacks.
            controlCameraToMonitor.battery.level = cameraBattery;
            controlCameraToMonitor.battery.charge = cameraBatteryCharge;

            controlCameraToMonitor.wifi.level = wifiPower;

            controlCameraToMonitor.orientation.angle = mOrientation;

        }

    }

    //---------------------------------------------
    private void startTimerControl() {

        timerControl = new Timer();
        // Runs on the Timer thread: first after 200 ms, then every CONTROL_PERIOD_UPDATE ms.
        timerControl.schedule(new TimerTask() {

            @Override
            public void run() {

                sendCameraControl(false);

            }
        }, 200, MainActivity.CONTROL_PERIOD_UPDATE);

    }

    //---------------------------------------------
    private void setVisibilityVideoEnable(final int stat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stat == 1) {
                    panelTapOnVideo.setVisibility(RelativeLayout.GONE);
                } else {
                    panelTapOnVideo.setVisibility(RelativeLayout.VISIBLE);
                }
            }
        });
    }

    //---------------------------------------------
    private void startTimerConnect() {

        // Any earlier connect timer is cancelled so only one runs.
        if (timerConnect != null) {

            timerConnect.cancel();
            timerConnect = null;

        }

        timerConnect = new Timer();

        timerConnect.schedule(new TimerTask() {

            @Override
            public void run() {

                // Checked every 2 s; with no accepted monitor packet for CONNECT_TIMEOUT the link
                // counts as lost.
                if ((System.currentTimeMillis() - timeLastUpdate) >= MainActivity.CONNECT_TIMEOUT) {

                    connect = false;

                    // Resetting the timestamp means the loss handling repeats only after another
                    // full timeout, not on every tick.
                    timeLastUpdate = System.currentTimeMillis();

                    // Clears the monitor's transmit flag in the last received control block, hides
                    // the tap panel and shows the connecting overlay.
                    controlMonitorToCamera.control.enableTransmit = 0;

                    setVisibilityVideoEnable(1);

                    setVisibleConnection(0);

                }
                
                // The service is told the current link state on every tick, lost or not.
                if (service != null) service.putConnect(connect);

            }
        }, 0, 2000);

    }

    //---------------------------------------------
    private void stopTimerConnect() {

        if (timerConnect != null) {

            timerConnect.cancel();
            timerConnect = null;

        }

    }

    //---------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        flagPushBack = true;
    }

    //---------------------------------------------
    @Override
    protected void onStart() {

        super.onStart();

        // Keeps bindService's result so onDestroy unbinds only after a bind was accepted.
        bgServiceConnection = bindService(new Intent(CameraActivity.this, BackgroundService.class), serviceConnection, BIND_AUTO_CREATE);

        // Restarts the camera source chosen by the monitor whenever the activity becomes visible
        // with video on.
        if (controlCameraToMonitor.control.videoEnabled == 1) {
            userCamera.change(controlCameraToMonitor.control.cameraNum);
        }
    }

    //---------------------------------------------
    @Override
    protected void onResume() {

        super.onResume();

    }

    //---------------------------------------------
    @Override
    protected void onPause() {

        super.onPause();

        // The preview is shown again when the activity loses focus, whatever smart mode had set.
        setDecoderVisible(1);

        if (userCamera.isRun()) {

            if (controlCameraToMonitor.control.smartMode == 0) {
            } else {
            }

        }

    }

    //---------------------------------------------
    @Override
    protected void onStop() {

        super.onStop();
    }

    //---------------------------------------------
    @Override
    protected void onRestart() {

        super.onRestart();

    }

    //---------------------------------------------
    @Override
    protected void onDestroy() {

        super.onDestroy();

        // bound in onStart, whether or not the connection has come yet
        if (bgServiceConnection) {
            // The service hears that the link is down before it is unbound.
            if (service != null) service.putConnect(false);
            unbindService(serviceConnection);
        }

        if (timerControl != null) {
            // Timers are cancelled and purged so no task touches released objects after destroy.
            timerControl.cancel();
            timerControl.purge();
            timerControl = null;
        }

        if (audioCoder != null) {
            audioCoder.release();
            audioCoder = null;
        }

        if (userWiFi != null) {
            userWiFi.stop();
            userWiFi = null;
        }

        if (timerHide != null) {
            timerHide.cancel();
            timerHide.purge();
            timerHide = null;
        }


        stopTimerConnect();

        if (userCamera != null) {
            userCamera.stop();
            userCamera.release();
        }

        orientationSensor.release();
        orientationSensor = null;

        finish();

    }

    //---------------------------------------------
    private final UdpCallback udpCallback = new UdpCallback();

    /**
     * Binding result: stores the service, routes its UDP traffic to udpCallback and selects camera
     * output mode, after which the send paths stop skipping blocks.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {

            BackgroundService.LocalBinder mLocalBinder = (BackgroundService.LocalBinder) iBinder;

            service = mLocalBinder.getService();

            service.setOnUdpCallback(udpCallback);

            service.setTypeOutData(1); // camera

            bgServiceConnection = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {

            // Sends are skipped again until a new connection arrives.
            service = null;

        }

    };

    //---------------------------------------------
    @Override
    public void callBackResultAlertDialog(boolean result) {

    }


    //---------------------------------------------
    private void setDecoderVisible(final int v) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (mCameraView != null) {
                    if (v == 1) {
                        mCameraView.setVisibility(View.VISIBLE);
                    } else {
                        mCameraView.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
    }


    //---------------------------------------------
    private class UdpCallback implements BackgroundService.ServiceCallback {

        @Override
        public void udpReceive(NetworkProtocol np) {

        }

        //---------------------------------------------
        @Override
        public void udpReceive(byte[] outData, int size) {

            // Each datagram is decoded into a full NetworkProtocol.
            NetworkProtocol np = new NetworkProtocolParsing().deserialize(outData);

            controlMonitorToCamera = np.control; // уровень бат, wifi, фаза, угол

            if (userCamera != null) {

                // Only packets from the parent role with a new packet number are processed;
                // repeats of the last number are ignored.
                if (controlMonitorToCamera.control.role == MainActivity.ROLE_PARENT) {

                    if (numPacketControl != controlMonitorToCamera.numPacket) {

                        numPacketControl = controlMonitorToCamera.numPacket;

                        // On the first accepted packet the link comes up and the monitor's camera
                        // number is adopted without a camera switch, so the comparison below does
                        // not fire for that packet.
                        if (!connect) {

                            connect = true;

                            controlCameraToMonitor.control.cameraNum = controlMonitorToCamera.control.cameraNum;

                        }

                        setPowerWifi(iconWifiMonitor, controlMonitorToCamera.wifi.level);

                        setBatteryCharge(iconBatteryMonitor, remoteBatteryText, controlMonitorToCamera.battery.charge, controlMonitorToCamera.battery.level);

                        // Overlay state follows this side's enableTransmit, which
                        // sendCameraControl sets to 1 once the monitor IP is known.
                        setVisibleConnection(controlCameraToMonitor.control.enableTransmit);

                        // The tap-on-video panel reflects the video state only while the monitor
                        // has transmit enabled.
                        if (controlMonitorToCamera.control.enableTransmit == 1) {
                            setVisibilityVideoEnable(controlCameraToMonitor.control.videoEnabled);
                        } else {
                            setVisibilityVideoEnable(1);
                        }

                        // Commands are applied only when the monitor's timeUpdate changes, so
                        // repeated control blocks with the same stamp do not switch the camera or
                        // flash again.
                        if (controlMonitorToCamera.control.timeUpdate != controlTimeUpdate) {

                            controlTimeUpdate = controlMonitorToCamera.control.timeUpdate;

                            //---------------------------
                            if (controlCameraToMonitor.control.cameraNum != controlMonitorToCamera.control.cameraNum) {

                                controlCameraToMonitor.control.cameraNum = controlMonitorToCamera.control.cameraNum;

                                userCamera.change(controlMonitorToCamera.control.cameraNum);

                            }

                            //---------------------------
                            if (controlCameraToMonitor.control.cameraNum == 0) {

                                // Flash is applied only on camera 0; on other cameras a flash
                                // change is not recorded, so it is compared again after the next
                                // timeUpdate change.
                                if (controlCameraToMonitor.control.flash != controlMonitorToCamera.control.flash) {

                                    controlCameraToMonitor.control.flash = controlMonitorToCamera.control.flash;

                                    userCamera.flash(controlCameraToMonitor.control.flash);

                                }
                            }

                            //---------------------------
                            controlCameraToMonitor.control.smartMode = controlMonitorToCamera.control.smartMode;

                            // In smart mode preview visibility is left to the audio callback, so
                            // here it follows videoEnabled only when smart mode is off.
                            if (controlCameraToMonitor.control.videoEnabled != controlMonitorToCamera.control.videoEnabled) {

                                controlCameraToMonitor.control.videoEnabled = controlMonitorToCamera.control.videoEnabled;

                                if (controlCameraToMonitor.control.smartMode == 0) {

                                        setDecoderVisible(controlMonitorToCamera.control.videoEnabled);

                                }

                            }
                        }

                        // Any accepted packet, with or without new commands, keeps the connect
                        // timer from declaring a timeout.
                        timeLastUpdate = System.currentTimeMillis();

                    }
                }
            }

        }

        //---------------------------------------------
        @Override
        public void udpBroadcastReceive(BroadcastConnectStruct data, String ip) {

            // Broadcast info from the service replaces the one received through the intent.
            udpBroadcastInfo = data;

        }

    }

    //---------------------------------------------
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {

    }

    //---------------------------------------------
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

        // A size change restarts the current camera, but only while video is on.
        if (controlCameraToMonitor.control.videoEnabled == 1) {
            userCamera.change(controlCameraToMonitor.control.cameraNum);
        }

    }

    //---------------------------------------------
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {

        // Returning false tells TextureView that the SurfaceTexture is not released by the view.
        return false;
    }

    //---------------------------------------------
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    //---------------------------------------------
    @Override
    public void onClick(View view) {

        final int id = view.getId();

        if (id == R.id.screen_tap_on_video) {
        }

        if (id == R.id.cameraActivity) {
        }

    }

    //---------------------------------------------
    @Override
    public void orientationSensorDataUpdate(int mode, int angle) {

        mOrientation = mode;

        // Surface.ROTATION_* values map to 0, 90, 180 or 270 degrees; any other mode leaves mAngle
        // as it was, although mOrientation still stores it for the control block.
        if (mOrientation == Surface.ROTATION_0) {
            mAngle = 0;
        } else if (mOrientation == Surface.ROTATION_90) {
            mAngle = 90;
        } else if (mOrientation == Surface.ROTATION_180) {
            mAngle = 180;
        } else if (mOrientation == Surface.ROTATION_270) {
            mAngle = 270;
        }

        // The activity is locked to portrait, so overlay widgets are rotated by hand to follow the
        // device.
        setComponentsAngle(mAngle);

    }

    //---------------------------------------------
    @Override
    public void callBackWiFiPower(int pow) {
        setPowerWifi(iconWifiCamera, pow);
        // Stored for the wifi level in the next control refresh.
        wifiPower = pow;
    }

    //---------------------------------------------
    @Override
    public void callBackWiFiConnect(boolean stat) {

    }

    //---------------------------------------------
    @Override
    public void callBackWiFiStatus(boolean stat) {

    }

    //---------------------------------------------
    @Override
    public void onBatteryStatusUpdate(int level, int charge) {

        // Kept for sendCameraControl and shown on this device's own battery panel.
        cameraBattery = level;
        cameraBatteryCharge = charge;

        setBatteryCharge(iconBatteryCamera, cameraBatteryText, charge, level);

    }

}
