/*
 * Records video per connection descriptor into MP4 files. startRecording builds a timestamped
 * path, creates a FrameInfo thread and an Mp4Muxer, links them and starts the thread. addFrame
 * hands frames to that thread. stopRecording stops the muxer, asks the thread to stop, interrupts
 * it and waits for it to end; entries stay in both maps afterwards.
 */
package com.tencent.trro;

import java.util.HashMap;

public class VideoRecorder {

    public final HashMap<Integer, FrameInfo> recorders = new HashMap<>();
    public final HashMap<Integer, Mp4Muxer> muxers = new HashMap<>();
    public String outputPath;

    /**
     * Fixed 1280x720, 600000 bit/s, 30 fps, 44100 Hz settings; startRecording reads only the
     * output path, so it assigns outputPath first.
     */
    public final RecordConfig createConfig() {
        RecordConfig config = new RecordConfig();
        config.setOutputPath(outputPath);
        config.setHeight(720);
        config.setWidth(1280);
        config.setBitRate(600000);
        config.setFrameRate(30);
        config.setSampleRate(44100);
        return config;
    }

    /**
     * Frames for a descriptor with no recorder are dropped, and exceptions from addFrame are
     * printed and swallowed.
     */
    public void addFrame(int connFd, FrameInfo.Frame frame) {
        FrameInfo frameInfo = recorders.get(connFd);
        if (frameInfo != null) {
            try {
                frameInfo.addFrame(frame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void startRecording(int connFd, String path) {
        // The path is concatenated as given, e.g. "/data/rec/" and fd 5 give
        // /data/rec/record_fd_5_<millis>.mp4, so it needs a trailing separator.
        String fullPath = path + "record_fd_" + connFd + "_" + System.currentTimeMillis() + ".mp4";
        TrroLog.info("VideoRecorder", "start fd:" + connFd + " setFilePath" + fullPath);
        outputPath = fullPath;

        RecordConfig config = createConfig();
        FrameInfo frameInfo = new FrameInfo();
        // Replaces any earlier recorder for this descriptor without stopping it.
        recorders.put(connFd, frameInfo);

        Mp4Muxer muxer = new Mp4Muxer(config.getOutputPath());
        muxers.put(connFd, muxer);

        TrroLog.info("VideoRecorder", "setTmpuMuxer");
        frameInfo.setMuxer(muxer);
        frameInfo.start();
    }

    public boolean isRecording(int connFd) {
        if (recorders.get(connFd) == null) {
            return false;
        }
        // True only while the FrameInfo thread is still alive.
        return recorders.get(connFd).isAlive();
    }

    public void stopRecording(int connFd) {
        TrroLog.info("VideoRecorder", "stop");
        FrameInfo frameInfo = recorders.get(connFd);
        Mp4Muxer muxer = muxers.get(connFd);
        if (frameInfo == null || muxer == null) {
            return;
        }
        muxer.stop();
        frameInfo.requestStop();
        try {
            frameInfo.interrupt();
            // Join has no timeout, so this blocks the caller until the thread exits.
            frameInfo.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
