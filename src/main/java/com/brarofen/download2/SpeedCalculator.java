package com.brarofen.download2;

import java.util.Arrays;

final class SpeedCalculator {
    private final static int windowSize = 5;

    private long[] samples = new long[windowSize];
    private int index;
    private long speed;

    final long addSample(long current) {
        // Pre-increment puts the first sample in slot 1 and keeps index ≥ 1, so the divisor is
        // never zero.
        int pos = ++index % windowSize;
        samples[pos] = current;
        long total = 0;
        for (long sample : samples) {
            total += sample;
        }
        // Twice the sum of the window, divided by the number of samples taken (at most the window size)
        speed = (index >= windowSize) ? (total * 2 / windowSize) : (total * 2 / index);
        // Example: samples 10 then 20 give total 30 and index 2, so speed is 30*2/2 = 30.
        return speed;
    }

    final void reset() {
        Arrays.fill(samples, 0);
        index = 0;
        speed = 0;
    }
}
