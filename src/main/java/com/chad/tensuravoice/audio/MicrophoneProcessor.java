/*
 * Cleans one microphone frame in place through high-pass filtering with gain, level metering, a
 * held noise gate with smoothed fades, optional spectral noise suppression and a peak limiter,
 * then reports whether the frame counts as active. Filter, envelope, limiter, hold and suppressor
 * state carry across calls, so one instance must process one continuous stream in order. The
 * suppressor buffers samples and releases a processed block each time half a block has arrived,
 * which delays its output.
 */
package com.chad.tensuravoice.audio;

import java.util.Arrays;

public final class MicrophoneProcessor {
    /**
     * Last frame's RMS level in dBFS, floored at -100 by the 0.00001 minimum; volatile, so reads
     * from other threads see the latest value.
     */
    public volatile double levelDb = -96;
    private final SpectralSuppressor suppressor = new SpectralSuppressor();
    private double previousInput, previousOutput, envelope, limiter = 1;
    private int hold;

    public boolean process(short[] audio, double gain, double gateDb, boolean suppress) {
        double energy = 0;
        double[] frame = new double[audio.length];
        // One-pole high-pass filter at 70 Hz
        final double radians = (Math.PI * 2) * 70 / VoiceRules.RATE;
        final double decay = Math.exp(-radians);
        for (int index = 0; index < audio.length; index++) {
            double input = audio[index] / 32768.0;
            // Difference equation y = x - x_prev + a*y_prev with a = exp(-2π·70/48000) ≈ 0.9909;
            // gain is clamped to 0..20, and a NaN or infinite gain falls back to 1.
            double output = input - previousInput + decay * previousOutput;
            previousInput = input;
            previousOutput = output;
            frame[index] = output * VoiceRules.bounded(gain, 1, 0, 20);
            energy += frame[index] * frame[index];
        }
        levelDb = 20 * Math.log10(Math.max(0.00001, Math.sqrt(energy / audio.length)));
        // Noise gate with hysteresis and a hold period
        if (levelDb >= gateDb || hold > 0 && levelDb >= gateDb - 4) hold = 10;
        else if (hold > 0) hold--;
        // With a -40 dB gate, a -43 dB frame refreshes the 10-frame hold only while already open;
        // otherwise ten quieter frames count it down and close it.
        boolean open = hold > 0;
        double peak = 0;
        for (int index = 0; index < frame.length; index++) {
            // The suppressor adapts its noise estimate faster while the level is below 3 dB above
            // the gate.
            double value = suppress ? suppressor.sample(frame[index], true, levelDb < gateDb + 3) : frame[index];
            // Envelope moves 2.7% of the way toward 1 per sample when open and 0.27% toward 0 when
            // closed, so fade-out is ten times slower than fade-in.
            envelope += ((open ? 1 : 0) - envelope) * (open ? 0.027 : 0.0027);
            frame[index] = value * envelope;
            peak = Math.max(peak, Math.abs(frame[index]));
        }
        double target = peak > 0.95 ? 0.95 / peak : 1;
        // Limiter drops at once to bring the peak to 0.95 but recovers only 0.02 per frame; e.g. a
        // 1.9 peak sets 0.5, then 25 frames pass before it is back at 1.
        limiter = target < limiter ? target : Math.min(target, limiter + 0.02);
        for (int index = 0; index < audio.length; index++) audio[index] = (short) Math.round(frame[index] * limiter * 32768);
        // Stays active while the fade-out envelope is above 0.01 after the gate closes, so the
        // fading tail still counts.
        return open || envelope > 0.01;
    }

    // Spectral subtraction noise suppressor using overlap-add with a sine window
    private static final class SpectralSuppressor {
        private static final int N = 1024, H = N / 2;
        /**
         * input holds the last N samples, older half first; overlap accumulates windowed inverse
         * output; ready is the finished half block being played out.
         */
        private final double[] input = new double[N], overlap = new double[N], ready = new double[H], window = new double[N];
        private final double[] real = new double[N], imag = new double[N], noise = new double[N / 2 + 1];
        private int cursor, initialized;

        /**
         * Sine window applied at analysis and synthesis gives sin², which sums to 1 at 50%
         * overlap, so bins left unchanged reconstruct the input.
         */
        SpectralSuppressor() { for (int n = 0; n < N; n++) window[n] = Math.sin(Math.PI * (n + .5) / N); }

        double sample(double input, boolean active, boolean quiet) {
            // Returns the sample computed one hop earlier, so output lags input by 512 samples
            // (about 10.7 ms at 48 kHz) and is zero until the first block completes.
            double output = ready[cursor];
            this.input[H + cursor] = input;
            if (++cursor == H) {
                for (int n = 0; n < N; n++) { real[n] = this.input[n] * window[n]; imag[n] = 0; }
                fft(real, imag, false);
                for (int bin = 0; bin <= N / 2; bin++) {
                    double power = real[bin] * real[bin] + imag[bin] * imag[bin];
                    // The first block seeds the noise estimate at 15% of its power; later blocks
                    // follow drops quickly (0.12) and rises slowly, 0.025 when quiet versus
                    // 0.00015 otherwise.
                    if (initialized == 0) noise[bin] = power * .15;
                    else noise[bin] += (power - noise[bin]) * (power < noise[bin] ? .12 : quiet ? .025 : .00015);
                    // Gain sqrt(1 - noise/power) is floored at sqrt(0.16) = 0.4, about 8 dB of cut
                    // at most; e.g. noise at half the power gives 0.71.
                    double gain = active ? Math.sqrt(Math.max(.16, 1 - noise[bin] / Math.max(1e-12, power))) : 1;
                    real[bin] *= gain; imag[bin] *= gain;
                    // Mirror bins get the same gain so the spectrum stays conjugate-symmetric and
                    // the inverse is real; bins 0 and N/2 have no mirror.
                    if (bin > 0 && bin < N / 2) { real[N - bin] *= gain; imag[N - bin] *= gain; }
                }
                initialized++;
                fft(real, imag, true);
                // Adds the windowed block, emits the first half as finished output, shifts the
                // pending half down and clears the tail; the newest input half becomes the older
                // half of the next block.
                for (int n = 0; n < N; n++) overlap[n] += real[n] * window[n];
                System.arraycopy(overlap, 0, ready, 0, H);
                System.arraycopy(overlap, H, overlap, 0, H);
                Arrays.fill(overlap, H, N, 0);
                System.arraycopy(this.input, H, this.input, 0, H);
                cursor = 0;
            }
            return output;
        }

        /**
         * In-place radix-2 transform whose length must be a power of two: a bit-reversal
         * permutation, then butterflies of doubling length with the twiddle factor advanced by
         * complex rotation.
         */
        private static void fft(double[] re, double[] im, boolean inverse) {
            final int n = re.length;
            for (int i = 1, j = 0; i < n; i++) {
                int bit = n >> 1;
                for (; (j & bit) != 0; bit >>= 1) j ^= bit;
                j ^= bit;
                if (i < j) { double tr = re[i]; re[i] = re[j]; re[j] = tr; double ti = im[i]; im[i] = im[j]; im[j] = ti; }
            }
            for (int len = 2; len <= n; len <<= 1) {
                double angle = (inverse ? 2 : -2) * Math.PI / len, wr = Math.cos(angle), wi = Math.sin(angle);
                for (int start = 0; start < n; start += len) {
                    double cr = 1, ci = 0;
                    for (int offset = 0; offset < len / 2; offset++) {
                        int even = start + offset, odd = even + len / 2;
                        double tr = re[odd] * cr - im[odd] * ci, ti = re[odd] * ci + im[odd] * cr;
                        re[odd] = re[even] - tr; im[odd] = im[even] - ti; re[even] += tr; im[even] += ti;
                        double next = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = next;
                    }
                }
            }
            // Scaling the inverse by 1/n makes forward then inverse return the input.
            if (inverse) for (int index = 0; index < n; index++) { re[index] /= n; im[index] /= n; }
        }
    }
}
