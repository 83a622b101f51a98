/*
 * The constructor opens the MediaMuxer. If that throws, the error is logged and muxer stays null,
 * which turns writeFrame and stop into no-ops. writeFrame adds the single video track and starts
 * the muxer on the first key frame, using that frame's type, width and height, and every later
 * frame reuses trackIndex. Both methods are synchronized, so a writer thread and a stopping thread
 * never interleave, and once stopped is set every frame is ignored.
 */
package com.tencent.trro;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.tencent.trro.api.TrroOptions;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes encoded video frames into an MP4 file through MediaMuxer. The video track is added from
 * the first key frame; frames before it, and frames after stop, are dropped.
 */
public class Mp4Muxer {
    public MediaMuxer muxer;
    public int trackIndex = -1;
    public boolean stopped;

    public Mp4Muxer(String path) {
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            TrroLog.error("Mp4Muxer", "cannot create " + path + ": " + e);
        }
    }

    public synchronized void writeFrame(FrameInfo.Frame frame) {
        if (muxer == null || stopped) {
            return;
        }
        if (trackIndex < 0) {
            if (!frame.keyFrame) {
                return;
            }
            MediaFormat format = MediaFormat.createVideoFormat(TrroOptions.codec2MimeType(frame.frameType),
                    frame.width, frame.height);
            trackIndex = muxer.addTrack(format);
            muxer.start();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Frame timestamps are in ms and BufferInfo takes microseconds, so a timestamp of 40
        // becomes 40000.
        info.set(0, frame.length, frame.timestamp * 1000,
                frame.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSampleData(trackIndex, ByteBuffer.wrap(frame.data, 0, frame.length), info);
    }

    public synchronized void stop() {
        if (muxer == null || stopped) {
            return;
        }
        stopped = true;
        // MediaMuxer.stop is valid only after start, and start runs only once a track was added;
        // release runs in both cases.
        if (trackIndex >= 0) {
            muxer.stop();
        }
        muxer.release();
    }
}
