/*
 * Runs the monitor screen against a camera played by a UDP socket on 127.0.0.2. Packets built with
 * NetworkProtocol and cut by NetworkDataManage.Split go to 127.0.0.1. The tests capture what the
 * shadow video and audio decoders receive and what AudioTrack plays, and read the monitor's
 * control packets back on that socket. setUp registers the decoders, an accelerometer, the battery
 * state and the beep before starting the service. tearDown destroys the activity and releases the
 * socket and the listener. It also clears the static frame buffer. Further tests cover the volume
 * bar, the QR scan that finds the camera and DrawGraph.
 */
package com.solvolor.babymonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

// Monitor mode (RemoteCameraActivity) against a camera played by a UDP socket on 127.0.0.2
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteCameraActivityTest {
    /**
     * Sent with every packet after the first; the video decoder must be configured with exactly
     * these bytes as csd-0.
     */
    private static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68};
    /**
     * What the fake audio decoder writes for each input, so AudioTrack output can be matched.
     */
    private static final byte[] PCM = {1, 2, 3, 4};
    private static final DataSource BEEP = DataSource.toDataSource("android.resource://com.solvolor.babymonitor/"
            + R.raw.child_disconnect);

    /**
     * The test polls these lists while the decoder, audio and player callbacks add to them;
     * copy-on-write lets it read without locking.
     */
    private final List<byte[]> videoIn = new CopyOnWriteArrayList<>();
    private final List<byte[]> pcmOut = new CopyOnWriteArrayList<>();
    private final List<ShadowMediaPlayer> sounds = new CopyOnWriteArrayList<>();
    /**
     * Kept in a field so tearDown can remove the same listener from the static ShadowAudioTrack
     * registry.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pcmListener = (track, data, format) -> pcmOut.add(data);
    private volatile MediaFormat videoFormat;
    private ServiceController<BackgroundService> service;
    private ActivityController<RemoteCameraActivity> controller;
    private DatagramSocket camera;

    @Before
    public void setUp() throws Exception {
        // Every audio input comes out as the PCM bytes.
        ShadowMediaCodec.addDecoder(AudioCoder.AUDIO_CODEC, new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(PCM)));
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Keeps each video input whole, in the order it arrived; nothing is
                        // written out.
                        byte[] data = new byte[in.remaining()];
                        in.get(data);
                        videoIn.add(data);
                    }

                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto c, int f) {
                        // The format holds csd-0, the config the decoder was set up with.
                        videoFormat = format;
                    }
                }));
        ShadowAudioTrack.addAudioDataListener(pcmListener);
        ShadowMediaPlayer.addMediaInfo(BEEP, new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        Context app = RuntimeEnvironment.getApplication();
        // The accelerometer the monitor's orientation handling listens to; the first test sends it
        // one event.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Sticky battery broadcast at 37 of 100, which the monitor reports as its own level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        service = Start.device();
        // on loopback the app hears its own broadcasts (UdpBroadcast can't tell its own address) and the
        // monitor would take its own IP for the camera's: no broadcasts in these tests
        ((Timer) ReflectionHelpers.getField(service.get(), "timerBroadcast")).cancel();
        // Created unbound so SO_REUSEADDR can be set before bind, as the option requires.
        camera = new DatagramSocket(null);
        camera.setReuseAddress(true);
        camera.bind(new InetSocketAddress("127.0.0.2", MainActivity.UDP_PORT_STREAM));
        // Receives time out after 100 ms so control() can idle the looper between tries.
        camera.setSoTimeout(100);
    }

    @After
    public void tearDown() throws Exception {
        // Null in the graph test, which opens no activity.
        if (controller != null) controller.pause().stop().destroy();
        Start.stop(service);
        camera.close();
        ShadowAudioTrack.removeAudioDataListener(pcmListener);
        // The frame buffer is static, so without clearing it frames from one test would reach the
        // next.
        ReflectionHelpers.<Map<?, ?>>getStaticField(RemoteCameraActivity.class, "sortedFrameBuffer").clear();
    }

    private RemoteCameraActivity monitor(String ip) {
        // Mode 1 with the camera's IP; a null IP leaves the monitor searching with its QR scanner.
        BroadcastConnectStruct info = new BroadcastConnectStruct();
        info.mode = 1;
        info.ip = ip;
        controller = Robolectric.buildActivity(RemoteCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RemoteCameraActivity.class).putExtra("BROADCAST_INFO", info));
        return controller.setup().get();
    }

    /**
     * Idles and checks before the deadline test, so a condition already met costs no sleep.
     */
    private static void await(long ms, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    // the next control packet from the monitor that passes the check
    private NetworkProtocolControl control(Predicate<NetworkProtocolControl> check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        byte[] buf = new byte[65536];
        // Packets that don't parse or fail the check are skipped until a match or 5 s.
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                camera.receive(packet);
            } catch (SocketTimeoutException e) {
                shadowOf(Looper.getMainLooper()).idle();
                continue;
            }
            // Only the received length is parsed, not the whole reused buffer.
            NetworkProtocol np = new NetworkProtocolParsing().deserialize(Arrays.copyOf(buf, packet.getLength()));
            if (np != null && check.test(np.control)) return np.control;
        }
        fail("no control packet");
        return null;
    }

    // one packet as the camera sends it: the video frame, one audio frame and the camera's state;
    // the first one goes before the encoder's config
    private void send(int num, int fft) throws Exception {
        NetworkProtocol np = new NetworkProtocol();
        np.control.numPacket = num;
        np.control.control.role = 0;
        np.control.control.videoEnabled = 1;
        np.control.control.timeUpdate = 1;
        np.control.control.fft = fft;
        np.control.battery.level = 15;
        np.control.battery.charge = 1;
        np.control.wifi.level = 3;
        np.video.numFrame = num;
        np.video.data = new byte[3000];
        Arrays.fill(np.video.data, (byte) num);
        // Packet 1 carries no config frame, so its video is not fed to the decoder.
        np.video.config_frame = num > 1 ? CONFIG : null;
        NetworkProtocol.Frame audio = new NetworkProtocol.Frame();
        audio.numFrame = num;
        audio.data = new byte[]{0x21, 0x10, (byte) num};
        np.audio.add(audio);
        // Packed with the packet number as frame number; each block goes as its own datagram to
        // the monitor's stream port.
        NetworkDataManage.Split split = new NetworkDataManage().split;
        split.pack(new NetworkProtocolParsing().serialise(np), num);
        for (int i = 0; i < split.getQuantityBlocks(); i++)
            camera.send(new DatagramPacket(split.getDataBlock(i), split.getLengthBlock(i),
                    InetAddress.getByName("127.0.0.1"), MainActivity.UDP_PORT_STREAM));
    }

    private static int image(View view) {
        // The resource id the icon's drawable was created from, to compare icons.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    // the row of the most opaque pixel in column x, -1 when nothing is drawn there
    private static int row(Bitmap bitmap, int x) {
        int best = -1, alpha = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            // Alpha is the top byte of the ARGB pixel.
            int a = bitmap.getPixel(x, y) >>> 24;
            if (a > alpha) {
                alpha = a;
                best = y;
            }
        }
        return best;
    }

    @Test
    public void monitorShowsPlaysAndControlsTheCamera() throws Exception {
        RemoteCameraActivity a = monitor("127.0.0.2");
        // The first control packet asking the camera to transmit; role 1 marks the monitor, the
        // camera sends 0.
        NetworkProtocolControl c = control(x -> x.control.enableTransmit == 1);
        assertEquals(1, c.control.role);
        assertEquals("127.0.0.1", c.control.ip);
        assertEquals(37, c.battery.level);
        assertEquals("37%", ((TextView) a.findViewById(R.id.panel_battery_mon)).getText().toString());

        TextureView decoderView = a.findViewById(R.id.decoderView);
        // The view gets a surface texture by hand and its listener is told, as the framework would
        // once the view is laid out.
        SurfaceTexture texture = new SurfaceTexture(0);
        decoderView.setSurfaceTexture(texture);
        decoderView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 720, 1280);
        // phone turned with its top to the left
        shadowOf((SensorManager) a.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[]{9.8f, 0, 0}).build());

        // Packets 1 to 5 carry fft 20 and 6 to 11 carry 80, so the graph gets a low mean and a
        // high one.
        for (int i = 1; i <= 11; i++) send(i, i <= 5 ? 20 : 80);
        ImageView graph = a.findViewById(R.id.imageViewGraph);
        Bitmap bitmap = ((BitmapDrawable) graph.getDrawable()).getBitmap();
        await(5000, () -> videoIn.size() >= 5 && pcmOut.size() > 0 && graph.getVisibility() == View.VISIBLE);
        assertEquals("15%", ((TextView) a.findViewById(R.id.panel_camera_battery_mon)).getText().toString());
        // Camera battery at 15 % while charging picks the low charging icon.
        assertEquals(R.drawable.icon_battery_charging_low, image(a.findViewById(R.id.icon_battery_camera_mon)));
        assertEquals(R.drawable.icon_wifi_3, image(a.findViewById(R.id.icon_wifi_camera_mon)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.panelCameraMon).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.icon_disconnect).getVisibility());
        // 10 values averaged by 5: a line between two points at the right end
        assertTrue(bitmap.getPixel(118, 10) != 0 && bitmap.getPixel(118, 38) != 0);
        // Column 116 lies left of where the line starts, so nothing is drawn there.
        assertEquals(-1, row(bitmap, 116));
        // the video decoder: configured with the config frame, fed the oldest frames in order from the first with it
        assertArrayEquals(CONFIG, videoFormat.getByteBuffer("csd-0").array());
        for (int i = 0; i < 5; i++) {
            assertEquals(3000, videoIn.get(i).length);
            // Frame i + 2 at index i: packet 1, sent without config, never reaches the decoder,
            // and the rest arrive in order.
            assertEquals(i + 2, videoIn.get(i)[0]);
        }
        assertArrayEquals(PCM, pcmOut.get(0));

        // paused under a dialog and back: the video plays on
        controller.pause().resume();
        // Counted before the new packet so the wait looks for a frame decoded after resume.
        int decoded = videoIn.size();
        send(12, 80);
        await(5000, () -> videoIn.size() > decoded);
        // stopped and back while connected: no QR scanner
        controller.pause().stop().restart().resume();
        // No scanner: the camera is already known, so none was started again.
        assertNull(ReflectionHelpers.getField(a, "cameraSource"));

        a.findViewById(R.id.icon_camera_rotate_pa).performClick();
        // The rotate click sends cameraNum 1, and the orientation from the sensor event, top to
        // the left, goes out as ROTATION_90.
        c = control(x -> x.control.cameraNum == 1);
        assertEquals(Surface.ROTATION_90, c.orientation.angle);
        assertEquals(R.drawable.icon_camera_rotate_green, image(a.findViewById(R.id.icon_camera_rotate_pa)));
        a.findViewById(R.id.icon_flash_pa).performClick();
        control(x -> x.control.flash == 1);
        a.findViewById(R.id.icon_pause_video_pa).performClick();
        control(x -> x.control.videoEnabled == 0);
        a.findViewById(R.id.icon_smart_mode).performClick();
        control(x -> x.control.smartMode == 1);
        // No sound yet: less time has passed since the last packet than the disconnect delay.
        assertTrue(sounds.isEmpty());

        // the camera stops: after 6 s the disconnect icon and sound
        ImageView disconnect = a.findViewById(R.id.icon_disconnect);
        await(10000, () -> disconnect.getVisibility() == View.VISIBLE && !sounds.isEmpty());
        // The disconnect sound is the child_disconnect resource, and it is playing.
        assertEquals(BEEP, sounds.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
    }

    @Test
    public void volumeBarSetsTheStreamAndIsRestored() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // first start, nothing stored: the phone's volume stays, the bar shows it
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // With a null IP there is no camera; only the volume bar matters here.
        RemoteCameraActivity a = monitor(null);
        SeekBar bar = a.findViewById(R.id.seekBarVolume);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(47, bar.getProgress());  // 7 of 15, in %, rounded up
        // the user drags the bar to 60 % (the framework's call for a drag: fromUser true)
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ClassParameter.from(int.class, 60), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        // The drag sets the stream to the percent of its maximum, rounded down: with a maximum of
        // 15, 60 % gives 9.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The percent is stored under user_volume for the next start.
        assertEquals(60, a.getSharedPreferences(UserSettings.SETTINGS, Context.MODE_PRIVATE).getInt("user_volume", 0));
        controller.pause().stop().destroy();

        // next start
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // The stream was at 0 before this start, so the bar at 60 and the volume back at 9 of 15
        // come from the stored percent.
        a = monitor(null);
        bar = a.findViewById(R.id.seekBarVolume);
        assertEquals(60, bar.getProgress());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100,
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // volume keys: the bar follows the stream
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 5, 0);
        // The stream was set to a fifth of the maximum, 3 of 15, which is 20 %; the key-up makes
        // the bar read the stream again.
        a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(20, bar.getProgress());
    }

    @Test
    public void monitorScansTheCameraQrCode() throws Exception {
        RemoteCameraActivity a = monitor(null);
        // With no camera IP the monitor opens its QR scanner; this waits until it has.
        await(5000, () -> ReflectionHelpers.getField(a, "cameraSource") != null);
        // stopped and back while still searching: the scanner starts again and lets its old camera go
        Camera first = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "cameraSource"), "camera");
        controller.pause().stop().restart().resume();
        // The old Camera was released on stop, and the QR face is shown again.
        assertTrue(shadowOf(first).isReleased());
        assertEquals(View.VISIBLE, a.findViewById(R.id.qr_face).getVisibility());
        // Nothing is sent to the camera socket while its address is unknown.
        try {
            camera.receive(new DatagramPacket(new byte[65536], 65536));
            fail("no camera known yet");
        } catch (SocketTimeoutException expected) {
        }
        Camera preview = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "cameraSource"), "camera");
        Camera.Size size = preview.getParameters().getPreviewSize();
        // a preview frame (NV21) showing the camera's QR code
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // NV21 is a full-size luminance plane followed by a half-size chroma plane; chroma stays
        // at 128, neutral, and luminance is set to black modules on white.
        Arrays.fill(nv21, (byte) 128);
        // The connect string the camera shows, 300 by 300 pixels in the top left corner.
        BitMatrix qr = new QRCodeWriter().encode("CONN:127.0.0.2", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = x < 300 && y < 300 && qr.get(x, y) ? 0 : (byte) 255;
        shadowOf(preview).invokePreviewCallback(nv21);

        // Any control packet shows the scanned IP was taken as the camera's.
        NetworkProtocolControl c = control(x -> true);
        assertEquals(1, c.control.role);
        assertEquals("127.0.0.1", c.control.ip);
        // The first camera packet ends the search: the QR face hides, the detector is dropped and
        // the preview camera is released.
        send(1, 0);
        await(5000, () -> a.findViewById(R.id.qr_face).getVisibility() == View.GONE);
        assertNull(ReflectionHelpers.getField(a, "barcodeDetector"));
        assertTrue(shadowOf(preview).isReleased());
    }

    @Test
    public void graphDrawsTheMeanOfEachAverageOfValues() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // Height 101 maps a mean m to row 100 − m, and each mean is over 3 values until setAverage
        // changes that.
        DrawGraph graph = new DrawGraph(view, 20, 101, 3);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        for (int v : new int[]{10, 20, 30, 10, 20}) graph.add(v);
        // 5 values: one mean (a point, no line yet), two values waiting for a third
        assertEquals(-1, row(bitmap, 18));
        graph.add(30);
        // The second mean, of 10, 20 and 30, is 20, which lands on row 100 − 20 = 80; with two
        // points a line now reaches column 18.
        assertEquals(80, row(bitmap, 18), 1);
        // Averaging by 1 makes each value its own point: the earlier mean moves to column 16 and
        // 50 lands at column 18, row 100 − 50 = 50.
        graph.setAverage(1);
        graph.add(50);
        graph.add(50);
        assertEquals(80, row(bitmap, 16), 1);
        assertEquals(50, row(bitmap, 18), 1);
        // clear empties the graph, so column 18 has no drawn pixel.
        graph.clear();
        assertEquals(-1, row(bitmap, 18));
    }
}
