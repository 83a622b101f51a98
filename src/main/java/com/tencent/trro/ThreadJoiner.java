package com.tencent.trro;

import android.os.SystemClock;

public class ThreadJoiner {
    /**
     * Waits at most timeoutMs in total, even across interrupts, and returns whether the thread has
     * ended; with timeoutMs <= 0 it only checks.
     */
    public static boolean joinThread(Thread thread, long timeoutMs) {
        long startTimeMs = SystemClock.elapsedRealtime();
        long timeoutLeftMs = timeoutMs;
        boolean wasInterrupted = false;
        while (timeoutLeftMs > 0L) {
            try {
                thread.join(timeoutLeftMs);
                break;
            } catch (InterruptedException e) {
                // Someone is asking us to return early at our convenience. We can't cancel this operation,
                // but we should preserve the information and pass it along.
                wasInterrupted = true;
                // Remaining time is taken from the start, so repeated interrupts never extend the
                // total wait.
                final long elapsedTimeMs = SystemClock.elapsedRealtime() - startTimeMs;
                timeoutLeftMs = timeoutMs - elapsedTimeMs;
            }
        }
        // Pass interruption information along.
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
