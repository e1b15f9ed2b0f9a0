/*
 * Checks that FFT finds the main frequency and a relative magnitude in 16-bit stereo PCM. A loud
 * 3000 Hz tone and a quiet 440 Hz tone are each found within one bin, and the louder one ranks
 * higher. All-zero input gives zero for both frequency and magnitude.
 */
package com.solvolor.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FFTTest {

    // 16-bit stereo PCM of a sine, as the microphone gives it
    static byte[] tone(int bytes, double freq, double amplitude) {
        byte[] pcm = new byte[bytes];
        // Each frame takes four bytes: the same sample is written low byte first into both
        // channels.
        for (int i = 0; i < bytes / 4; i++) {
            short s = (short) Math.round(amplitude * Math.sin(2 * Math.PI * freq * i / AudioCoder.SAMPLE_RATE));
            for (int c = 0; c < 4; c += 2) {
                pcm[i * 4 + c] = (byte) s;
                pcm[i * 4 + c + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    @Test
    public void spectrum() {
        // one read of AudioCoder: 7072 bytes, 1768 frames, zero padded to 2048 points
        FFT fft = new FFT(7072, AudioCoder.SAMPLE_RATE);
        // The tolerance is one bin of the 2048-point transform, the finest frequency step it can
        // tell apart.
        double bin = AudioCoder.SAMPLE_RATE / 2048.0;

        FFT.MagnitudeFreq loud = fft.getMagnitudeFreq(fft.getSpectrum(tone(7072, 3000, 16000)));
        assertEquals(3000, loud.freq, bin);
        FFT.MagnitudeFreq quiet = fft.getMagnitudeFreq(fft.getSpectrum(tone(7072, 440, 300)));
        assertEquals(440, quiet.freq, bin);
        assertTrue(loud.magnitude > quiet.magnitude);
        assertTrue(loud.magnitude >= 50);

        FFT.MagnitudeFreq silence = fft.getMagnitudeFreq(fft.getSpectrum(new byte[7072]));
        assertEquals(0, silence.freq);
        assertEquals(0, silence.magnitude);
    }
}
