/*
 * init optionally puts the AudioManager into communication mode with the speakerphone on, then
 * builds the AudioRecord. start launches a thread that reads one frame at a time and passes a copy
 * of each frame to the sink. stop clears the running flag, waits up to one second for that thread
 * and releases the recorder. Calls must come in the order init, start, stop. start does nothing
 * before init or after stop, because stop nulls the recorder, so a restart needs a new init.
 * running is volatile because the capture thread reads it while start and stop write it from other
 * threads.
 */
package com.tencent.trro;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tencent.trro.api.TrroCloudDef;

import java.util.Arrays;

/**
 * Captures microphone audio (16-bit PCM, mono) from start until stop and hands each 20 ms buffer
 * to its AudioFrameSink.
 */
public class AudioSession {
    /**
     * These constants set both the AudioRecord format and the frame size: frameBytes gives 48000 *
     * 1 * 2 * 20 / 1000 = 1920 bytes.
     */
    public static final int SAMPLE_RATE = 48000;
    public static final int CHANNELS = 1;
    public static final int FRAME_MS = 20;

    public final AudioFrameSink sink;
    public AudioRecord recorder;
    public Thread captureThread;
    /**
     * Written by start and stop on the caller's thread and polled by the capture loop.
     */
    public volatile boolean running;

    public AudioSession(AudioFrameSink sink) {
        this.sink = sink;
    }

    /**
     * Only the speakerphone route touches the AudioManager; any other value, including null,
     * leaves the audio mode as it is.
     */
    public void init(Context context, TrroCloudDef.TXAudioRoute route) {
        if (route == TrroCloudDef.TXAudioRoute.TXAudioRouteSpeakerphone) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(true);
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The buffer is four frames (7680 bytes) or the device minimum if that is larger, so
        // one-frame reads have headroom.
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minSize, frameBytes() * 4));
    }

    public synchronized void start() {
        // Blocks a second start, a start before init, and a start on a recorder whose construction
        // did not reach STATE_INITIALIZED.
        if (running || recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            return;
        }
        // Set before the thread starts so the loop sees true on its first check.
        running = true;
        recorder.startRecording();
        captureThread = new Thread(() -> {
            // One buffer is reused for every read.
            byte[] buffer = new byte[frameBytes()];
            while (running) {
                int read = recorder.read(buffer, 0, buffer.length);
                // A read of zero or a negative error code produces no frame, and the loop tries
                // again while running.
                if (read > 0) {
                    TrroCloudDef.TRROAudioFrame frame = new TrroCloudDef.TRROAudioFrame();
                    // The copy holds only the bytes read and belongs to the frame alone, so the
                    // next read into the shared buffer cannot change a frame already given to the
                    // sink.
                    frame.data = Arrays.copyOf(buffer, read);
                    frame.channel = CHANNELS;
                    frame.sampleRate = SAMPLE_RATE;
                    sink.onAudioFrame(frame);
                }
            }
        }, "AudioSession");
        captureThread.start();
    }

    public synchronized void stop() {
        // Clearing the flag first lets the loop end after its current read returns.
        running = false;
        if (captureThread != null) {
            ThreadJoiner.joinThread(captureThread, 1000);
            captureThread = null;
        }
        if (recorder != null) {
            // recorder.stop is called only on an initialized recorder, but release always runs,
            // and nulling the field makes a later start return early.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.stop();
            }
            recorder.release();
            recorder = null;
        }
    }

    public static int frameBytes() {
        return SAMPLE_RATE * CHANNELS * 2 * FRAME_MS / 1000;
    }
}
