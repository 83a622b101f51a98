package com.tencent.trro;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writer thread of one recording: takes the frames handed to addFrame, in order, and
 * writes them to its Mp4Muxer until requestStop and interrupt.
 */
public class FrameInfo extends Thread {
    public final LinkedBlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    public volatile Mp4Muxer muxer;
    public volatile boolean stopRequested;

    public FrameInfo() {
        super("FrameInfo");
    }

    public void setMuxer(Mp4Muxer muxer) {
        this.muxer = muxer;
    }

    /**
     * Called from the native frame callback's thread; the frame is written on this thread.
     */
    public void addFrame(Frame frame) {
        frames.offer(frame);
    }

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        while (!stopRequested) {
            try {
                muxer.writeFrame(frames.take());
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * One encoded video frame as the native layer delivers it.
     */
    public static class Frame {
        public byte[] data;
        public int length;
        public int width;
        public int height;
        public boolean keyFrame;
        /**
         * The native pts, in ms.
         */
        public long timestamp;
        public int frameType;

        public static class FrameBuilder {
            private final Frame frame = new Frame();

            public FrameBuilder setData(byte[] data) {
                frame.data = data;
                return this;
            }

            public FrameBuilder setLength(int length) {
                frame.length = length;
                return this;
            }

            public FrameBuilder setWidth(int width) {
                frame.width = width;
                return this;
            }

            public FrameBuilder setHeight(int height) {
                frame.height = height;
                return this;
            }

            public FrameBuilder setKeyFrame(boolean keyFrame) {
                frame.keyFrame = keyFrame;
                return this;
            }

            public FrameBuilder setTimestamp(long timestamp) {
                frame.timestamp = timestamp;
                return this;
            }

            public FrameBuilder setFrameType(int frameType) {
                frame.frameType = frameType;
                return this;
            }

            public Frame build() {
                return frame;
            }
        }
    }
}
