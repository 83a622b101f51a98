package com.tencent.trro.api;

/**
 * Audio state that the native layer creates and fills: the audio buffers sent so far and their
 * bytes.
 */
public class TrroMediaState {
    public int frames;
    public int bytes;

    @Override
    public String toString() {
        return "TrroMediaState{" +
                "frames=" + frames +
                ", bytes=" + bytes +
                '}';
    }
}
