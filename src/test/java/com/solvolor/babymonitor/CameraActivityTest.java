/*
 * Runs CameraActivity under Robolectric against a fake monitor. setUp installs pass-through shadow
 * encoders, two cameras offering 1280x720, a slow microphone source, a sticky battery broadcast of
 * 80% and charging, and an accelerometer, then binds a UDP socket on 127.0.0.2. control sends the
 * monitor's state to the app, receive reassembles what the app sends back, and until repeats both
 * while driving the encoder callbacks by hand until a reply matches. Each test then checks the
 * views and packet fields after every change to the monitor's control.
 */
package com.solvolor.babymonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.function.Predicate;

// Camera mode; the test plays the monitor phone (127.0.0.2) and the camera's encoders
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private ServiceController<BackgroundService> service;
    private ActivityController<CameraActivity> controller;
    private CameraActivity camera;
    private DatagramSocket monitor;
    /**
     * The monitor's own packet. The tests change its control fields and raise timeUpdate with each
     * change.
     */
    private final NetworkProtocol monitorNp = new NetworkProtocol();
    /**
     * Keeps partial blocks between receive calls until a whole packet can be joined.
     */
    private final NetworkDataManage.Join join = new NetworkDataManage().join;

    @Before
    public void setUp() throws Exception {
        service = Start.device();
        Application app = RuntimeEnvironment.getApplication();
        // 8192-byte buffers, with an encoder that copies its input to its output unchanged.
        ShadowMediaCodec.CodecConfig codec = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder("video/avc", codec);
        ShadowMediaCodec.addEncoder(AudioCoder.AUDIO_CODEC, codec);
        // Registers two cameras, ids 0 and 1, each with 1280x720 as its only output size.
        for (String id : new String[]{"0", "1"}) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
        }
        // a microphone read blocks for the time its samples take
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with 0 bytes instead of throwing.
                    return 0;
                }
                return size;
            }
        });
        // Sticky, so the app's battery receiver gets 80% and charging as soon as it registers; the
        // tests check these values later.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        monitor = new DatagramSocket(null);
        monitor.setReuseAddress(true);
        monitor.bind(new InetSocketAddress("127.0.0.2", MainActivity.UDP_PORT_STREAM));
        // The 100 ms timeout lets receive loop and check its deadline instead of blocking forever.
        monitor.setSoTimeout(100);
        // Role 1 with the monitor's address. Battery 40 and Wi-Fi 3 are the values the camera
        // screen should show for the monitor.
        monitorNp.control.control.role = 1;
        monitorNp.control.control.ip = "127.0.0.2";
        monitorNp.control.control.enableTransmit = 1;
        monitorNp.control.battery.level = 40;
        monitorNp.control.wifi.level = 3;
    }

    @After
    public void tearDown() throws Exception {
        // The activity is taken down before the socket and the service are closed.
        if (controller != null) controller.pause().stop().destroy();
        monitor.close();
        Start.stop(service);
        // Puts back the default microphone source so other tests are not affected.
        ShadowAudioRecord.clearSource();
    }

    // the monitor's control packet, each with a new number
    private void control() throws Exception {
        monitorNp.control.numPacket++;
        byte[] data = new NetworkProtocolParsing().serialise(monitorNp);
        // Sent from the monitor's socket to the app's address on the same stream port.
        monitor.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), MainActivity.UDP_PORT_STREAM));
    }

    // the next packet the camera sent, joined from its blocks, or null
    private NetworkProtocol receive(long ms) throws Exception {
        byte[] buffer = new byte[65536];
        // Reads until a whole packet is joined or ms run out; each socket timeout just retries.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                monitor.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            byte[] data = join.add(packet.getData(), packet.getLength());
            // join.add returns null while blocks of the packet are still missing.
            if (data != null) return new NetworkProtocolParsing().deserialize(data);
        }
        return null;
    }

    private interface Step {
        void run() throws Exception;
    }

    // the monitor keeps sending its control, the encoders their output, until the camera's packet matches
    private NetworkProtocol until(Predicate<NetworkProtocol> match, Step encoders) throws Exception {
        // Gives up and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            control();
            // The pause gives the app time to apply the control before the encoder step runs.
            Thread.sleep(100);
            encoders.run();
            NetworkProtocol np = receive(300);
            // Runs the tasks the app posted to the main looper, such as view updates, before the
            // packet is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (np != null && match.test(np)) return np;
        }
        // fail throws, so the return below is never reached.
        fail("no such packet");
        return null;
    }

    private int visibility(int id) {
        // Idles the main looper first so that pending view changes are applied.
        shadowOf(Looper.getMainLooper()).idle();
        return camera.findViewById(id).getVisibility();
    }

    private int icon(int id) {
        // The resource id the drawable was created from, so icons can be compared by drawable id.
        return shadowOf(((ImageView) camera.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) camera.findViewById(id)).getText().toString();
    }

    private void waitFor(int id, int visibility) throws Exception {
        // Polls every 50 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; visibility(id) != visibility; Thread.sleep(50))
            if (System.currentTimeMillis() > end) fail("view " + id + " not " + visibility);
    }

    @Test
    public void phoneWithOneCamera() throws Exception {
        // Only camera 0 is left for this test.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).removeCamera("1");
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        camera = controller.get();
        TextureView view = camera.findViewById(R.id.cameraTextureView);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        // The listener is fired by hand with a 720x1280 size, as if the view's texture had just
        // become ready.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
        // A tiny frame: an Annex B start code followed by one NAL header byte.
        byte[] frame = {0, 0, 0, 1, 0x65};
        byte[] aac = {0x21, 0x10, 0x04};
        monitorNp.control.control.videoEnabled = 1;
        monitorNp.control.control.timeUpdate = 1;
        // The activity's private camera helper, read by reflection to see whether camera 0 has an
        // open capture session.
        UserCamera user = ReflectionHelpers.getField(camera, "userCamera");
        // Waits until camera 0 has a session, feeding a video frame on each pass.
        until(p -> ReflectionHelpers.getField(user.myCameras[0], "mSession") != null, () -> camera.OnVideoDataAvailable(frame, frame.length, 0));
        // the monitor asks for the front camera: the only one is opened again and the camera keeps obeying
        monitorNp.control.control.cameraNum = 1;
        monitorNp.control.control.timeUpdate = 2;
        // The reply must report camera 1 while camera 0 still holds a session.
        until(p -> p.control.control.cameraNum == 1 && ReflectionHelpers.getField(user.myCameras[0], "mSession") != null,
                () -> camera.OnVideoDataAvailable(frame, frame.length, 0));
        monitorNp.control.control.videoEnabled = 0;
        monitorNp.control.control.timeUpdate = 3;
        // Only audio is fed once video is switched off.
        until(p -> p.control.control.videoEnabled == 0, () -> camera.OnAudioDataAvailable(aac, aac.length, 0));
    }

    @Test
    public void cameraStreamsToMonitor() throws Exception {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        camera = controller.get();

        // the QR code of the camera's address
        Bitmap qr = ((BitmapDrawable) ((ImageView) camera.findViewById(R.id.imageViewQrCodeSmall)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("CONN:127.0.0.1", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        // rlConnection is the panel that shows the QR code; it must be visible before any monitor
        // connects.
        waitFor(R.id.rlConnection, View.VISIBLE);
        // 80% comes from the sticky broadcast sent in setUp.
        assertEquals("80%", text(R.id.panel_battery_ca));
        // phone turned with its top to the left
        shadowOf((SensorManager) camera.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[]{9.8f, 0, 0}).build());

        // the monitor connects: back camera, torch on, video on
        monitorNp.control.control.flash = 1;
        monitorNp.control.control.videoEnabled = 1;
        monitorNp.control.control.timeUpdate = 1;
        // Control packets go out every 200 ms until the QR panel hides, which shows that the
        // camera has accepted the monitor.
        for (long end = System.currentTimeMillis() + 10000; visibility(R.id.rlConnection) != View.INVISIBLE; Thread.sleep(200)) {
            if (System.currentTimeMillis() > end) fail("QR code still shown");
            control();
        }
        assertEquals(View.VISIBLE, visibility(R.id.panelParentCam));
        // The monitor's battery of 40% and Wi-Fi level of 3, set in setUp, now show on the camera
        // screen.
        assertEquals("40%", text(R.id.panel_battery_pa));
        assertEquals(R.drawable.icon_wifi_3, icon(R.id.icon_wifi_parent_ca));

        // the encoders: the H.264 config, two AAC frames, a key frame
        byte[] config = {0, 0, 0, 1, 0x67, 0x42};
        byte[] frame = FFTTest.tone(5000, 100, 9000);
        byte[] aac = {0x21, 0x10, 0x04};
        camera.OnVideoDataAvailable(config, config.length, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        // The config buffer must arrive in its own packet, with its flag kept.
        NetworkProtocol np = receive(5000);
        assertEquals(MediaCodec.BUFFER_FLAG_CODEC_CONFIG, np.video.flags);
        assertArrayEquals(config, np.video.data);
        // The two audio frames wait for the key frame. The next packet must carry both of them,
        // along with the stored config.
        camera.OnAudioDataAvailable(aac, aac.length, 0);
        camera.OnAudioDataAvailable(aac, aac.length, 0);
        camera.OnVideoDataAvailable(frame, frame.length, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        np = receive(5000);
        assertTrue(np.verProtocol > 1);
        assertArrayEquals(frame, np.video.data);
        assertArrayEquals(config, np.video.config_frame);
        assertEquals(2, np.audio.size());
        assertArrayEquals(aac, np.audio.get(1).data);
        NetworkProtocolControl.Control c = np.control.control;
        assertEquals(0, c.role);
        assertEquals("127.0.0.1", c.ip);
        assertEquals(1, c.enableTransmit);
        assertEquals(80, np.control.battery.level);
        assertEquals(1, np.control.battery.charge);
        // The camera's Wi-Fi level, 5 here, is both sent to the monitor and shown as icon_wifi_5.
        assertEquals(5, np.control.wifi.level);
        assertEquals(R.drawable.icon_wifi_5, icon(R.id.icon_wifi_camera_ca));
        // The earlier accelerometer event with x at 9.8 must give ROTATION_90.
        assertEquals(Surface.ROTATION_90, np.control.orientation.angle);
        assertEquals(1, c.flash);

        // front camera; the torch is only the back camera's
        monitorNp.control.control.cameraNum = 1;
        monitorNp.control.control.flash = 0;
        monitorNp.control.control.timeUpdate = 2;
        np = until(p -> p.control.control.cameraNum == 1,
                () -> camera.OnVideoDataAvailable(frame, frame.length, 0));
        // The reply still reports flash 1, even though the monitor sent 0 together with the switch
        // to camera 1.
        assertEquals(1, np.control.control.flash);

        // video off: audio-only packets
        monitorNp.control.control.videoEnabled = 0;
        monitorNp.control.control.timeUpdate = 3;
        until(p -> p.control.control.videoEnabled == 0, () -> camera.OnAudioDataAvailable(aac, aac.length, 0));
        camera.OnVideoDataAvailable(frame, frame.length, 0);
        camera.OnAudioDataAvailable(aac, aac.length, 0);
        np = receive(5000);
        // With video off, the video frame fed just before is not sent: the packet's video data is
        // empty while the audio still gets through.
        assertEquals(0, np.video.data.length);
        assertArrayEquals(aac, np.audio.get(np.audio.size() - 1).data);
        // The preview view is hidden while video is off.
        assertEquals(View.INVISIBLE, visibility(R.id.cameraTextureView));

        // smart mode: quiet, no sound sent; a cry on 6 reads in a row turns streaming on
        FFT fft = new FFT(7072, AudioCoder.SAMPLE_RATE);
        // cry holds the frequency and magnitude that this FFT finds in a test tone; it is later
        // fed to the activity as a detector result.
        FFT.MagnitudeFreq cry = fft.getMagnitudeFreq(fft.getSpectrum(FFTTest.tone(7072, 3000, 16000)));
        monitorNp.control.control.smartMode = 1;
        monitorNp.control.control.timeUpdate = 4;
        // A quiet result of (0, 0) goes with each audio frame while smart mode is being switched
        // on.
        np = until(p -> p.control.control.smartMode == 1, () -> {
            camera.OnFftResult(0, 0);
            camera.OnAudioDataAvailable(aac, aac.length, 0);
        });
        // In smart mode with no cry, the last audio entry is sent empty.
        assertEquals(0, np.audio.get(np.audio.size() - 1).data.length);
        for (int i = 0; i < 6; i++) {
            camera.OnFftResult(cry.freq, cry.magnitude);
            camera.OnAudioDataAvailable(aac, aac.length, 0);
            // Trace: for i from 0 to 4 the view stays INVISIBLE; at i 5, the sixth cry read in a
            // row, it becomes VISIBLE.
            assertEquals(i < 5 ? View.INVISIBLE : View.VISIBLE, visibility(R.id.cameraTextureView));
        }
        np = receive(5000);
        assertArrayEquals(aac, np.audio.get(np.audio.size() - 1).data);
        // The camera now reports video as on by itself, although the monitor is still sending
        // videoEnabled 0.
        assertEquals(1, np.control.control.videoEnabled);
        camera.OnVideoDataAvailable(frame, frame.length, 0);
        // Video frames are sent again.
        assertArrayEquals(frame, receive(5000).video.data);

        // no control packets for 6 s: the QR code again, nothing sent
        waitFor(R.id.rlConnection, View.VISIBLE);
        // The panel for the monitor hides along with the lost link.
        assertEquals(View.INVISIBLE, visibility(R.id.panelParentCam));
        camera.OnVideoDataAvailable(frame, frame.length, 0);
        // Nothing at all must arrive within 1 s after the frame is fed.
        assertNull(receive(1000));
    }
}
