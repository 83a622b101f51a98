/*
 * Each test connects connFd 21 to gateway p1/gw1 with audio enabled or disabled in the options and
 * checks the audio reports that reach the listener. With audio on, a simulated microphone feeds
 * the recorder. The test waits until at least five more frames of bytes are counted, disconnects,
 * then checks that the count stops, the session is gone and the speakerphone stays on. tearDown
 * disconnects everything, so each test starts without open streams.
 */
package com.tencent.trro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** Microphone audio from connect until disconnect, with audio enabled in the options. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final TrroRemoteImpl remote = (TrroRemoteImpl) TrroRemote.getInstance();
    private final Events events = new Events();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        remote.disconnectAll();
    }

    private void connect(int audio) {
        remote.initWithOptions(app, new TrroOptions.Builder().deviceId("dev").audioEnable(audio).build());
        remote.setListener(events);
        remote.connect("p1/gw1", new TrroConnectParam.Builder().connFd(21).surface(TrroRemoteTest.surface()).build());
    }

    /** The device's part: a microphone that gives the buffer asked for (20 ms) about every 20 ms. */
    public static void giveMicrophoneASource() {
        // Returning size without writing to data reports a full read but leaves the buffer
        // unchanged, which is enough because the test only counts bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the capture thread can still see the
                    // interrupt after the sleep is cut short.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @Test
    public void microphoneAudioReachesGatewayUntilDisconnect() throws Exception {
        giveMicrophoneASource();
        connect(TrroOptions.AUDIO_ENABLE);
        Events.await("first audio", () -> events.audioState != null);
        // Taking the count at the first report makes the next wait measure growth from then on
        // only.
        int first = events.audioBytes;
        // Five frames are 5 * 1920 = 9600 bytes more than the first report.
        Events.await("more audio", () -> events.audioBytes >= first + 5 * AudioSession.frameBytes());
        // The int argument of the callback and the state's bytes field must agree.
        assertEquals(events.audioBytes, events.audioState.bytes);

        remote.disconnect(21);
        int after = events.audioBytes;
        // 200 ms is ten frame periods, so an unchanged count shows capture has stopped rather than
        // slowed.
        Thread.sleep(200);
        assertEquals(after, events.audioBytes);
        assertNull(remote.audioSession);
        // disconnect leaves the speakerphone setting made during init in place.
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Test
    public void noAudioWhenDisabled() throws Exception {
        connect(TrroOptions.AUDIO_DISABLE);
        // Waiting for encoded frames shows the connection is live, so the null session and null
        // state below cannot be put down to timing.
        Events.await("frames", () -> events.encodedFds.size() > 3);
        assertNull(remote.audioSession);
        assertNull(events.audioState);
    }
}
