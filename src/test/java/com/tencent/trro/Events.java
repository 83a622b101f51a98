/*
 * Listener shared by the tests. Each callback appends a short record to a thread-safe list, bumps
 * an atomic counter or stores a volatile field. Tests can therefore read events delivered on other
 * threads without locks. await polls such fields every 20 ms until its condition holds or five
 * seconds pass. Callbacks that no test inspects have empty bodies.
 */
package com.tencent.trro;

import static org.junit.Assert.assertTrue;

import com.tencent.trro.api.TrroMediaState;
import com.tencent.trro.api.TrroRemoteListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** A TrroRemoteListener that keeps what reaches it, for the tests. */
public class Events implements TrroRemoteListener {
    /**
     * Entries take the form gateway#stream=status, for example p1/gw1#0=1.
     */
    public final List<String> states = new CopyOnWriteArrayList<>();
    /**
     * Entries take the form gateway:data:len, so a send of {"speed":1} with length 7 to p1/gw1
     * yields p1/gw1:{"speed":1}:7.
     */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    public final List<Integer> errors = new CopyOnWriteArrayList<>();
    /**
     * CopyOnWriteArrayList lets await iterate with contains while callback threads keep adding.
     */
    public final List<Integer> encodedFds = new CopyOnWriteArrayList<>();
    public final AtomicInteger frameData = new AtomicInteger();
    public final AtomicInteger mediaStates = new AtomicInteger();
    /**
     * Volatile so the polling thread sees the latest value written by the callback thread.
     */
    public volatile int audioBytes;
    public volatile TrroMediaState audioState;

    /** Polls until the condition holds, failing after five seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the clock, so a condition that turns true on the
            // last poll before the deadline still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void onState(String deviceID, int dwStreamID, int status, int error) {
        states.add(deviceID + "#" + dwStreamID + "=" + status);
    }

    @Override
    public void onMediaState(int dwStreamID, int width, int height, int bps, long fps, int codec, long userData,
                             long timestamp, int status) {
        mediaStates.incrementAndGet();
    }

    @Override
    public void onFieldSideMediaState(String deviceId, int dwStreamID, int width, int height, int bps, int fps,
                                      int codec) {
    }

    @Override
    public void onReportData(String deviceId, String data, int len) {
        reports.add(deviceId + ":" + data + ":" + len);
    }

    @Override
    public void onError(int domain, String message) {
        errors.add(domain);
    }

    @Override
    public void onAudioMediaStateInfo(int dwStreamID, TrroMediaState mediaState) {
        // The first int argument is stored as the running byte count; AudioTest checks that it
        // equals mediaState.bytes.
        audioBytes = dwStreamID;
        audioState = mediaState;
    }

    @Override
    public void onRemoteFrameData(String deviceId, int dwStreamID, int nFrameSize, byte[] buffer, int dataLen,
                                  int timestamp, long pts) {
        frameData.incrementAndGet();
    }

    @Override
    public void onRemoteEncodedFrame(String deviceId, int streamId, int connFd, byte[] buffer, int dataLen,
                                     int frameType, boolean keyFrame, int width, int height, long pts) {
        // Only connFd is kept, which is all the tests need to wait for frames on given
        // connections.
        encodedFds.add(connFd);
    }

    @Override
    public void onAllLatencyCallback(String deviceId, int dwStreamID, long decodSum, long decodAvg, long pts,
                                     int ms_average) {
    }

    @Override
    public void onVideoTimeReport(String deviceId, int dwStreamID, long timestamp) {
    }
}
