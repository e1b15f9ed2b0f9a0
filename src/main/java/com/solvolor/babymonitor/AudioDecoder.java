/*
 * Plays AAC frames received over the network. decode() copies frames into a static input queue,
 * one thread feeds that queue through an AAC MediaCodec decoder into a PCM queue, and a second
 * thread writes the PCM to a streaming AudioTrack. initialize() has to run before either thread
 * exists, as both use the static codec and track without waiting; frames passed to decode()
 * earlier just wait in the queue. Both queues are static and each is guarded by synchronizing on
 * itself. stopThreads() ends both loops, after which the decoder thread frees the codec and the
 * PCM thread frees the track.
 */
package com.solvolor.babymonitor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Process;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class AudioDecoder {

    public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_STEREO;
    private static final Queue<AacBuffer> aacQueue = new LinkedList<AacBuffer>();
    private static final Queue<PcmBuffer> pcmQueue = new LinkedList<PcmBuffer>();
    private static final String TAG = "AudioDecoder";
    /**
     * Static like the queues, so a second initialize() replaces the codec and track every
     * instance's threads use.
     */
    private static MediaCodec audioCodec;
    private static AudioTrack audioTrack;
    private static boolean mediaCodecThreadRunning = true;
    private volatile boolean pcmThread = false;
    private volatile boolean threadRunning = false;

    /**
     * Copies each frame's bytes, so later changes to the caller's frames don't reach queued data;
     * an empty list adds nothing, and the lock is held for the whole batch.
     */
    public static void decode(ArrayList<NetworkProtocol.Frame> frames) {
        synchronized (aacQueue) {
            for (int i = 0; i < frames.size(); i++) {
                AacBuffer aac = new AacBuffer();
                aac.buffer = new byte[frames.get(i).data.length];
                System.arraycopy(frames.get(i).data, 0, aac.buffer, 0, frames.get(i).data.length);
                aac.numFrame = frames.get(i).numFrame;
                aac.flag = 0;
                aacQueue.add(aac);
            }
        }
    }

    public void initialize() {

        try {
            audioCodec = MediaCodec.createDecoderByType(AudioCoder.AUDIO_CODEC);
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaFormat format = MediaFormat.createAudioFormat(AudioCoder.AUDIO_CODEC,
                AudioCoder.SAMPLE_RATE, AudioCoder.CHANNELS);
        // AAC AudioSpecificConfig: AAC LC, 44.1 kHz, stereo
        // The decoder is given this config directly instead of reading it from the stream, so
        // incoming frames must match these parameters.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        audioCodec.configure(format, null, null, 0);
        audioCodec.start();

        // Smallest buffer the platform allows for 44100 Hz stereo 16-bit output, so little audio
        // is held back before playing.
        int audioSize = AudioTrack.getMinBufferSize(AudioCoder.SAMPLE_RATE,
                CHANNEL_CONFIG, AudioCoder.AUDIO_FORMAT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioCoder.SAMPLE_RATE,
                CHANNEL_CONFIG, AudioCoder.AUDIO_FORMAT, audioSize, AudioTrack.MODE_STREAM);

        // Applies to the thread calling initialize(); the worker threads started below keep their
        // own priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        audioTrack.play();
        // Track gain at maximum leaves loudness to the stream volume set through setSoundValue.
        audioTrack.setVolume(AudioTrack.getMaxVolume());

        // Both threads are started after audioTrack and audioCodec exist; they dereference them
        // without waiting. Their flags are set here, so a stopThreads() right after still stops them.
        pcmThread = true;
        threadRunning = true;
        pcmThread();
        audioDecoderThread();
    }

    private void pcmThread() {
        new Thread(new Runnable() {
            public void run() {
                boolean hasBuffer = false;
                PcmBuffer pcm = new PcmBuffer();

                while (pcmThread) {
                    hasBuffer = false;
                    synchronized (pcmQueue) {
                        // Bounds playback delay: with 13 PCM buffers queued, the 3 oldest are
                        // dropped, leaving 10, and one of them is played now.
                        if (pcmQueue.size() >= 10) {
                            int size = pcmQueue.size() - 10;
                            for (int i = 0; i < size; i++) {
                                pcmQueue.poll();
                            }
                        }
                        if (pcmQueue.size() > 0) {
                            pcm = pcmQueue.poll();
                            hasBuffer = true;
                        }
                    }
                    if (hasBuffer && audioTrack != null) {
                        // Done outside the lock so the decoder thread can keep adding buffers;
                        // write mode 0 blocks until all bytes are handed to the track.
                        audioTrack.write(pcm.buffer, 0, pcm.buffer.length, 0);
                    } else {
                        delayMs(50);
                    }
                }

                // Runs once the loop ends, so the track is flushed and freed on the thread that
                // wrote to it.
                audioTrackStop();
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    private void audioDecoderThread() {
        new Thread(new Runnable() {
            // Taken when the Runnable is built, on the initialize() thread after the codec was
            // started.
            final ByteBuffer[] inputBuffers = audioCodec.getInputBuffers();

            public void run() {
                int index;
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                ByteBuffer[] outputBuffers = audioCodec.getOutputBuffers();
                int time;
                AacBuffer aac = null;
                ByteBuffer inputBuffer = null;
                int inputBufferIndex = 0;
                while (threadRunning) {
                    // Waits 50 ms by default and only 10 ms after a frame was fed, so a backlog
                    // drains faster.
                    time = 50;
                    aac = null;
                    synchronized (aacQueue) {
                        if (aacQueue.size() > 0) {
                            // Non-blocking; a frame is polled only when an input buffer is free,
                            // otherwise it stays queued.
                            index = audioCodec.dequeueInputBuffer(0);
                            if (index >= 0) {
                                inputBufferIndex = index;
                                inputBuffer = inputBuffers[inputBufferIndex];
                                inputBuffer.clear();
                                aac = aacQueue.poll();
                            }
                        }
                    }
                    // Filling happens outside the lock, so decode() is not held up while the bytes
                    // are copied.
                    if (aac != null && inputBuffer != null) {
                        inputBuffer.put(aac.buffer);
                        audioCodec.queueInputBuffer(inputBufferIndex, 0, aac.buffer.length, 0, 0);
                        time = 10;
                    }

                    // At most one output buffer is drained per pass; every output, whatever its
                    // flags, is queued as PCM.
                    index = audioCodec.dequeueOutputBuffer(bufferInfo, 0);
                    if (index >= 0) {
                        ByteBuffer outputBuffer = outputBuffers[index];
                        if (outputBuffer != null) {
                            // Copied before release, because the released buffer returns to the
                            // codec.
                            byte[] buffer = new byte[bufferInfo.size];
                            outputBuffer.get(buffer);
                            audioCodec.releaseOutputBuffer(index, false);
                            synchronized (pcmQueue) {
                                PcmBuffer pcm = new PcmBuffer();
                                pcm.buffer = buffer;
                                pcmQueue.add(pcm);
                            }
                        }
                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Other negative results are ignored and the loop continues.
                        outputBuffers = audioCodec.getOutputBuffers();
                    }
                    delayMs(time);
                }

                stopCodec();
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    /**
     * value is a percentage of the stream maximum and is truncated: with a maximum of 15, value 50
     * gives 0.15 * 50 = 7.5, set as 7.
     */
    public static void setSoundValue(Context context, int value) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                (int) ((audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100.0f) * value),
                0);
    }

    public static int getSoundValue(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Inverse of setSoundValue, rounded up: with a maximum of 15 and level 7, 6.67 * 7 gives
        // 47, which setSoundValue turns back into 7.
        float num = 100.0f / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        return (int) Math.ceil(num * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    public void stopThreads(){
        pcmThread = false;
        threadRunning = false;
    }

    public void delayMs(int time) {
        // A zero delay skips the sleep entirely.
        if (time != 0) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopCodec() {
        if (audioCodec != null) {
            audioCodec.stop();
            audioCodec.release();
            // Nulling makes a repeated call a no-op.
            audioCodec = null;
        }
    }

    private void audioTrackStop() {
        if (audioTrack != null) {
            // Drops audio not yet played before stopping, so playback ends at once.
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Container class for an AAC buffer and flag
     */
    private static class AacBuffer {
        public byte[] buffer;
        public int flag;
        public int numFrame;
    }

    /**
     * Container class for a PCM buffer
     */
    private static class PcmBuffer {
        public byte[] buffer;
    }

}
