/*
 * Wraps a MediaCodec decoder for MainActivity.VIDEO_FORMAT that draws its output straight to a
 * Surface. configure creates the decoder and sets it up with the optional codec-config bytes.
 * start starts it and sets the flag that isConfigure reports. decode feeds one frame and drains
 * all ready output, and releaseResource stops and frees the decoder. decode relies on configure
 * and start having succeeded first.
 */
package com.solvolor.babymonitor;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

// H.264 decoder rendering the received frames to a Surface
public class VideoDecoder {
    /**
     * Waits at most 10 ms for a free input buffer; if none frees up in time, the frame is dropped.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean configured = false;
    private long presentationTimeUs = 0;

    public void configure(Surface surface, int width, int height, byte[] config) {
        try {
            codec = MediaCodec.createDecoderByType(MainActivity.VIDEO_FORMAT);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the codec stays null, so start does nothing and isConfigure stays false.
            return;
        }
        MediaFormat format = MediaFormat.createVideoFormat(MainActivity.VIDEO_FORMAT, width, height);
        // SPS + PPS from the encoder's codec-config buffer
        if (config != null) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
        }
        codec.configure(format, surface, null, 0);
    }

    public void start() {
        if (codec == null) return;
        codec.start();
        configured = true;
    }

    public boolean isConfigure() {
        return configured;
    }

    public void decode(NetworkProtocol.Frame frame) {
        // Empty frames are skipped before the codec is touched.
        if (frame.data.length == 0) return;

        int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex >= 0) {
            ByteBuffer input = codec.getInputBuffer(inIndex);
            input.clear();
            input.put(frame.data);
            codec.queueInputBuffer(inIndex, 0, frame.data.length, presentationTimeUs, frame.flags);
            // Timestamps rise by 33333 µs per queued frame, about 30 per second, whatever the real
            // timing of the frames.
            presentationTimeUs += 33333;
        }

        // render everything that is ready
        int outIndex;
        // A timeout of 0 makes this loop non-blocking. Negative status codes other than try-again
        // are skipped. Each real buffer is released with render true, which draws it to the
        // Surface.
        while ((outIndex = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (outIndex >= 0) {
                codec.releaseOutputBuffer(outIndex, true);
            }
        }
    }

    public void releaseResource() {
        // Cleared first, so isConfigure reports false even when no codec was created.
        configured = false;
        if (codec == null) return;
        codec.stop();
        codec.release();
        codec = null;
    }
}
