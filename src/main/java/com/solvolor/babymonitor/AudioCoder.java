/*
 * Records stereo 16-bit PCM from the microphone on this thread and runs a second thread that
 * encodes it to AAC. Each chunk the recorder reads goes into a shared queue and through an FFT,
 * whose peak frequency and magnitude go to the callback. The encoder thread drains the queue into
 * MediaCodec and passes each plain encoded frame to the callback. Chunks are dropped until the
 * encoder thread has seen a codec-config output and set codecConfig. release() clears both loop
 * flags; the recording loop then frees the AudioRecord and the encoder loop frees the codec.
 */
package com.solvolor.babymonitor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class AudioCoder extends Thread {
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    public static final String AUDIO_CODEC = "audio/mp4a-latm";
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNELS = 2;
    public static final int BIT_RATE = 96000;
    private static final String TAG = AudioCoder.class.getSimpleName();
    /**
     * Static, so every AudioCoder instance shares it; both threads lock on it for each access.
     */
    private static final Queue<PcmBuffer> pcmQueue = new LinkedList<PcmBuffer>();
    // true from the start, so a release() before the threads begin still stops them
    private volatile boolean running = true;
    /**
     * Loop flag of the encoder thread started by audioCoderThread().
     */
    private volatile boolean threadRunning = true;
    private MediaCodec codecAudio = null;
    private FFT.Magnitude mFftMagnitude;
    private FFT.MagnitudeFreq mFreq;
    private int centralFreq = 3000;

    /**
     * Written by the encoder thread and read by the recording loop as a gate.
     */
    private boolean codecConfig = false;
    private FFT fft;
    private Callback callback;

    /**
     * Must be set before start(), since both threads call the callback without a null check.
     */
    void setOnAudioDataAvailable(Callback callback) {
        this.callback = callback;
    }

    public void release(){
        running = false;
        threadRunning = false;
    }

    @Override
    public void run() {
        try {
            codecAudio = MediaCodec.createEncoderByType(AUDIO_CODEC);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
        Log.i(TAG, "Out buf size " + size);

        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, AUDIO_CODEC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNELS);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        // AudioDecoder builds its decoder format from the same SAMPLE_RATE and CHANNELS constants.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        codecAudio.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codecAudio.start();

        // Started only after configure() and start(), because the new thread takes the codec's
        // buffer arrays as it is built.
        audioCoderThread();

        int minsize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);

        // Each read is half the minimum buffer, while the recorder holds four minimums; if
        // getMinBufferSize returned 14144, a read is 7072 bytes, 1768 stereo frames of 4 bytes,
        // about 40 ms at 44100 Hz.
        byte[] buffer = new byte[minsize / 2];
        AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG,
                AUDIO_FORMAT, minsize * 4);
        audioRecorder.startRecording();

        this.fft = new FFT(buffer.length, SAMPLE_RATE);
        int numFrame = 1;
        while (running) {
            // A fresh array each pass, because the previous one now belongs to a queued PcmBuffer
            // and reusing it would overwrite data the encoder has not read yet.
            buffer = new byte[minsize / 2];
            int numRead = audioRecorder.read(buffer, 0, buffer.length);
            if (numRead > 0 && codecConfig) {
                synchronized (pcmQueue) {
                    PcmBuffer pcm = new PcmBuffer();
                    pcm.buffer = buffer;
                    pcm.numFrame = numFrame;
                    numFrame++;

                    pcmQueue.add(pcm);
                }

                // The FFT is only run on chunks that were also queued, so no results reach the
                // callback before codecConfig is set.
                mFftMagnitude = fft.getSpectrum(buffer);
                mFreq = fft.getMagnitudeFreq(mFftMagnitude);
                callback.OnFftResult(mFreq.freq, mFreq.magnitude);
            }
        }

        audioRecorder.stop();
        audioRecorder.release();
    }

    private void audioCoderThread() {
        new Thread(new Runnable() {
            // Fetched when the Runnable is built, on the recording thread, right after the codec
            // is started.
            final ByteBuffer[] inputBuffers = codecAudio.getInputBuffers();

            public void run() {
                ByteBuffer[] outputBuffers = codecAudio.getOutputBuffers();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                while (threadRunning) {
                    int queueSize;
                    int inputBufferIndex;
                    int outputBufferIndex;
                    int index;

                    synchronized (pcmQueue) {
                        queueSize = pcmQueue.size();
                    }
                    if (queueSize == 0) {
                        delayMs(50);
                    }
                    synchronized (pcmQueue) {
                        if (pcmQueue.size() > 0) {
                            // Keeps the backlog at 20 chunks by dropping the oldest; with 25
                            // queued, 5 are polled away, then one of the remaining 20 goes to the
                            // codec.
                            if (pcmQueue.size() > 20) {
                                int size = pcmQueue.size() - 20;
                                for (index = 0; index < size; index++) {
                                    pcmQueue.poll();
                                }
                            }

                            // A zero timeout makes this non-blocking; if no input buffer is free
                            // the chunk stays queued for the next pass.
                            inputBufferIndex = codecAudio.dequeueInputBuffer(0);
                            if (inputBufferIndex >= 0) {
                                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                                inputBuffer.clear();

                                PcmBuffer pcm = pcmQueue.poll();
                                // The chunk must fit the input buffer's remaining capacity, or
                                // ByteBuffer.put throws.
                                inputBuffer.put(pcm.buffer);

                                codecAudio.queueInputBuffer(inputBufferIndex, 0,
                                        pcm.buffer.length, 0, 0);
                            }
                        }
                    }

                    outputBufferIndex = codecAudio.dequeueOutputBuffer(
                            bufferInfo, 0);
                    if (outputBufferIndex >= 0) {
                        // Only outputs with no flags at all are passed on; any flagged output
                        // takes the else branch.
                        if (bufferInfo.flags == 0) {
                            // Copied out before the buffer is released, since a released buffer
                            // goes back to the codec for reuse.
                            byte[] arr = new byte[bufferInfo.size];
                            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                            if (outputBuffer != null) {
                                outputBuffer.get(arr);
                                codecAudio.releaseOutputBuffer(outputBufferIndex,
                                        false);
                                callback.OnAudioDataAvailable(arr, bufferInfo.size,
                                        bufferInfo.flags);
                            }
                        } else {
                            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                                // Opens the gate in run(), so recorded chunks start being queued.
                                codecConfig = true;
                            }
                            // not passed on, but the buffer goes back to the codec
                            codecAudio.releaseOutputBuffer(outputBufferIndex, false);
                        }
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // Other negative results, such as try-again or format-changed, are ignored
                        // and the loop simply goes on.
                        outputBuffers = codecAudio.getOutputBuffers();
                    }
                }

                // Runs after release() ends the loop, so the codec is freed by the thread that
                // used it.
                codecStop();
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    private void codecStop() {
        if (codecAudio != null) {
            codecAudio.stop();
            codecAudio.release();
            // Nulling makes a second call a no-op.
            codecAudio = null;
        }
    }

    public void delayMs(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * OnFftResult is called on the recording thread and OnAudioDataAvailable on the encoder
     * thread.
     */
    interface Callback {
        void OnAudioDataAvailable(byte[] arr, int size, int flag);

        void OnFftResult(int freq, int magnitude);

    }

    /** Container class for a PCM buffer */
    private static class PcmBuffer {
        public byte[] buffer = new byte[0];
        public int numFrame;
    }
}
