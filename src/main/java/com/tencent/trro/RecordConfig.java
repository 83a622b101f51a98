/*
 * Mutable holder for one recording's output path, size, bit rate, frame rate and sample rate. Only
 * outputPath has a getter, so the other fields are read directly. None of the setters checks its
 * value, so zero or negative numbers and a null path are stored as given.
 */
package com.tencent.trro;

/**
 * Settings of one recording; VideoRecorder fills them from the output path it is given.
 */
public class RecordConfig {
    public String outputPath;
    public int width;
    public int height;
    public int bitRate;
    public int frameRate;
    public int sampleRate;

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
