/*
 * Before each test, connections with fds 11 and 12 are opened on gateway p1/gw1, and the test
 * waits until encoded frames have arrived for both. One test records fd 11 into a new folder and
 * parses the file as a run of 9-byte samples. The other records fd 12 with an empty path and finds
 * the file in the trro folder under external files.
 */
package com.tencent.trro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tencent.trro.api.TrroConnectParam;
import com.tencent.trro.api.TrroOptions;
import com.tencent.trro.api.TrroRemote;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** startRecord / stopRecord of a stream of the stand-in. Robolectric's muxer writes the raw samples. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private final TrroRemoteImpl remote = (TrroRemoteImpl) TrroRemote.getInstance();
    private final Events events = new Events();
    private Application app;

    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        remote.initWithOptions(app, new TrroOptions.Builder().deviceId("dev").build());
        remote.setListener(events);
        remote.connect("p1/gw1", new TrroConnectParam.Builder().connFd(11).surface(TrroRemoteTest.surface()).build());
        remote.connect("p1/gw1", new TrroConnectParam.Builder().connFd(12).surface(TrroRemoteTest.surface()).build());
        Events.await("frames", () -> events.encodedFds.contains(11) && events.encodedFds.contains(12));
    }

    @After
    public void tearDown() {
        remote.disconnectAll();
    }

    @Test
    public void recordsFramesOfOneConnectionFromAKeyFrame() throws Exception {
        File dir = new File(app.getCacheDir(), "rec");
        // mkdirs returning true shows the folder is new, so the single file found later is this
        // recording.
        assertTrue(dir.mkdirs());
        // The path ends with a slash, and the file name record_fd_11_ plus digits plus .mp4 is
        // placed in that folder.
        remote.startRecord(11, dir.getPath() + "/");
        assertTrue(remote.recorder.isRecording(11));
        Events.await("five frames from a key frame",
                () -> dir.listFiles().length == 1 && dir.listFiles()[0].length() >= 9 * 5);
        remote.stopRecord(11);
        assertFalse(remote.recorder.isRecording(11));

        File[] files = dir.listFiles();
        assertTrue(files[0].getName(), files[0].getName().matches("record_fd_11_\\d+\\.mp4"));
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath()));
        // Each sample is a four-byte start code, one byte and a four-byte counter: 4 + 1 + 4 = 9.
        // A length divisible by 9 therefore leaves no partial sample.
        assertEquals(0, data.remaining() % 9);
        int previous = -1;
        for (int i = 0; data.hasRemaining(); i++) {
            byte[] startCode = new byte[4];
            data.get(startCode);
            assertArrayEquals(new byte[] {0, 0, 0, 1}, startCode);
            byte nal = data.get();
            if (i == 0) {
                // The first sample's byte must be 0x65; later samples may carry 0x65 or 0x41.
                assertEquals(0x65, nal);
            } else {
                assertTrue(nal == 0x65 || nal == 0x41);
            }
            // getInt reads the counter big-endian, the default order of a wrapped ByteBuffer.
            int counter = data.getInt();
            // Each counter must be exactly one above the previous, so no frame between the first
            // and last written was lost or reordered.
            assertTrue(previous < 0 || counter == previous + 1);
            previous = counter;
        }
    }

    @Test
    public void emptyPathRecordsIntoWorkingFolder() {
        // An empty path puts the file in the trro folder under getExternalFilesDir, the folder
        // that init prepares.
        remote.startRecord(12, "");
        remote.stopRecord(12);
        File[] files = new File(app.getExternalFilesDir(null), "trro").listFiles(
                (d, name) -> name.matches("record_fd_12_\\d+\\.mp4"));
        assertEquals(1, files.length);
    }
}
