/*
 * Texture-backed render view for one remote stream, identified by gateway, stream and connection
 * fd. Each SurfaceTexture lifecycle event is turned into a call on the SurfaceListener: a new
 * Surface on availability or resize, and a connection release on destruction. The listener is held
 * weakly, and every event is dropped silently once it has been collected.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import java.lang.ref.WeakReference;

public class TextureRemoteView extends BaseTextureView {
    /**
     * Weak, so the view does not keep the listener alive; each callback checks get() for null.
     */
    public final WeakReference<SurfaceListener> listenerRef;

    public TextureRemoteView(Context context, String gwId, int streamId, int connFd,
                             SurfaceListener listener) {
        super(context);
        tag = "TXEGLRemoteSurfaceView";
        this.gwId = gwId;
        this.streamId = streamId;
        this.connFd = connFd;

        setSurfaceTextureListener(this);
        fillMode = 0;

        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(tag, "onSurfaceTextureAvailable connfds:" + connFd + ",width=" + width + ",height=" + height);
        // The wrapping Surface is kept in a field so getSurface returns the one handed to the
        // listener.
        surface = new Surface(surfaceTexture);
        SurfaceListener listener = listenerRef.get();

        if (listener != null) {
            // 通知外部连接这个surface
            listener.onSurfaceAttached(gwId, streamId, connFd, surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.i(tag, "onSurfaceTextureDestroyed connfds:" + connFd);
        SurfaceListener listener = listenerRef.get();

        if (listener != null) {
            // 通知外部surface需要断开了
            listener.onConnectionReleased(connFd);
        }

        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        super.onSurfaceTextureSizeChanged(surfaceTexture, width, height);
        Log.i(tag, "onSurfaceTextureSizeChanged connfds:" + connFd + ",width=" + width + ",height=" + height);

        SurfaceListener listener = listenerRef.get();
        // A new Surface is wrapped on every resize and replaces the field; the listener rebinds
        // the connection to it.
        surface = new Surface(surfaceTexture);

        if (listener != null) {
            // 通知外部surface尺寸变化
            listener.onSurfaceUpdated(connFd, surface);
        }
    }
}
