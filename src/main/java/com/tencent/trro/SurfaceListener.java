/*
 * Callbacks reporting a video surface attached, updated or released for a connection descriptor.
 */
package com.tencent.trro;

import android.view.Surface;

public interface SurfaceListener {
    void onSurfaceAttached(String deviceId, int streamId, int connectFd, Surface surface,
                           int width, int height);
    void onSurfaceUpdated(int connectFd, Surface surface);
    void onConnectionReleased(int connectFd);
}
