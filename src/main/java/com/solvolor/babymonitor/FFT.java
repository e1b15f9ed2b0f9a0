/*
 * Mixes a 16-bit little-endian stereo PCM buffer to mono, applies a Hann window and zero-pads it
 * to a power of two. It then runs an FFT and scales each bin to the amplitude of a sine in that
 * bin. getMagnitudeFreq picks the loudest non-DC bin and returns its frequency and a 0..100 level.
 * Sizes are fixed in the constructor, so each buffer given must hold at least sizeBytes bytes.
 */
package com.solvolor.babymonitor;

// Magnitude spectrum of one 16-bit stereo PCM buffer and its loudest tone
public class FFT {
    private final int numSamples;
    private final int size;
    private final int sampleRate;
    private final double[] window;
    private final double windowSum;

    public static class Magnitude {
        // amplitude per bin 0..size/2, a full-scale sine gives ~32768
        public double[] values;
    }

    public static class MagnitudeFreq {
        public int freq;
        public int magnitude;
    }

    public FFT(int sizeBytes, int sampleRate) {
        this.sampleRate = sampleRate;
        // Four bytes per stereo frame. Example: 3000 bytes give 750 frames, padded to size 1024.
        numSamples = sizeBytes / 4;
        int n = 1;
        while (n < numSamples) n <<= 1;
        size = n;

        // Hann window over the real samples, the zero padding stays zero
        window = new double[numSamples];
        double sum = 0;
        for (int i = 0; i < numSamples; i++) {
            // The divisor is numSamples - 1, so the window needs at least two frames.
            window[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (numSamples - 1));
            sum += window[i];
        }
        windowSum = sum;
    }

    public Magnitude getSpectrum(byte[] pcm) {
        double[] re = new double[size];
        double[] im = new double[size];

        // little-endian stereo frames mixed to mono
        for (int i = 0; i < numSamples; i++) {
            int p = i * 4;
            // The high byte keeps its sign through the shift, and the cast to short keeps 16 bits,
            // giving -32768..32767.
            int left = (short) ((pcm[p] & 0xff) | (pcm[p + 1] << 8));
            int right = (short) ((pcm[p + 2] & 0xff) | (pcm[p + 3] << 8));
            re[i] = (left + right) / 2.0 * window[i];
        }

        fft(re, im);

        // a sine of amplitude A gives |X| = A * windowSum / 2
        Magnitude m = new Magnitude();
        m.values = new double[size / 2 + 1];
        for (int k = 0; k <= size / 2; k++) {
            // Dividing by windowSum undoes the window's loss, and the factor 2 restores the half
            // of the energy held by the mirrored negative-frequency bins.
            m.values[k] = 2 * Math.sqrt(re[k] * re[k] + im[k] * im[k]) / windowSum;
        }
        return m;
    }

    public MagnitudeFreq getMagnitudeFreq(Magnitude m) {
        int bin = 0;
        double max = 0;
        // bin 0 is DC
        for (int k = 1; k < m.values.length; k++) {
            if (m.values[k] > max) {
                max = m.values[k];
                bin = k;
            }
        }

        MagnitudeFreq result = new MagnitudeFreq();
        // Example: bin 32 at 44100 Hz with size 1024 gives 32 * 44100 / 1024 = 1378.125, rounded
        // to 1378.
        result.freq = (int) Math.round((double) bin * sampleRate / size);
        // Full scale (32768) gives 100, and 327.68 (-40 dB) gives 60. An all-zero spectrum leaves
        // max 0, so log10 gives minus infinity, clamped to 0, with freq 0.
        double db = 100 + 20 * Math.log10(max / 32768);
        result.magnitude = (int) Math.round(Math.max(0, Math.min(100, db)));
        return result;
    }

    // in-place iterative radix-2 FFT
    private void fft(double[] re, double[] im) {
        int n = re.length;
        // First pass puts the samples in bit-reversed index order. Here j is i with its bits
        // reversed, kept by adding 1 from the top bit down.
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // Butterfly passes of growing length 2, 4, … n; n must be a power of two, which the
        // constructor makes sure of.
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            double wRe = Math.cos(ang);
            double wIm = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double curRe = 1;
                double curIm = 0;
                for (int k = 0; k < len / 2; k++) {
                    int a = i + k;
                    int b = a + len / 2;
                    double tRe = re[b] * curRe - im[b] * curIm;
                    double tIm = re[b] * curIm + im[b] * curRe;
                    re[b] = re[a] - tRe;
                    im[b] = im[a] - tIm;
                    re[a] += tRe;
                    im[a] += tIm;
                    // Rotates the twiddle factor by one step, so no cos or sin is called inside
                    // the loop.
                    double nRe = curRe * wRe - curIm * wIm;
                    curIm = curRe * wIm + curIm * wRe;
                    curRe = nRe;
                }
            }
        }
    }
}
