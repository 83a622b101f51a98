/*
 * Sizes a SurfaceView to a video aspect ratio and reports its surface lifecycle for one connection
 * and stream. setAspectRatio stores the ratio and posts requestLayout to the main thread.
 * onMeasure then derives the measured size and a centering translation from the ratio and
 * fillMode. The four-argument constructor registers the view as its own holder callback, so
 * surface events reach a weakly held SurfaceListener tagged with connFd.
 */
package com.tencent.trro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.WeakReference;

public class AspectSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Zero in either makes onMeasure use the full given size; setAspectRatio only stores positive
     * values.
     */
    public int ratioWidth = 0;
    public int ratioHeight = 0;

    /**
     * 1 fits the ratio inside the view and centers it, 2 fits the height, 3 fits the width; 0 or
     * any other value takes the full given size.
     */
    public int fillMode = 0;

    /**
     * Recorded by each onMeasure and passed to onSurfaceAttached; still zero if the surface is
     * created before the first measure.
     */
    public int viewWidth;
    public int viewHeight;

    public Context context;

    /**
     * Uses the main looper, so requestLayout runs on the UI thread even when setAspectRatio is
     * called from another thread.
     */
    public Handler handler;

    public int connFd;
    public int streamId;

    public String gwId;

    public Surface surface;

    /**
     * Once the listener is collected, surface callbacks are silently skipped.
     */
    public WeakReference<SurfaceListener> listenerRef;

    public String tag = "TXSurfaceView";

    public Size defaultSize = new Size(640,360);

    public String getGwId() {
        return gwId;
    }

    public int getStreamId() {
        return streamId;
    }

    public AspectSurfaceView(Context context) {
        this(context, null);
    }

    public AspectSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Only this constructor registers surface callbacks; the other two leave listenerRef null and
     * never receive them.
     */
    public AspectSurfaceView(Context context, String gwId, int streamId, int connFd,
                             SurfaceListener listener) {
        this(context);
        this.gwId = gwId;
        this.streamId = streamId;
        this.connFd = connFd;
        getHolder().addCallback(this);
        fillMode = 0;
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Ignores non-positive or unchanged sizes, so repeating the same ratio triggers no extra
     * layout.
     */
    public void setAspectRatio(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (width == ratioWidth && ratioHeight == height) {
            return;
        }
        Log.i(tag,"setAspectRation width:" + width + " height:" + height
                + " connfds:" + connFd);
        ratioWidth = width;
        ratioHeight = height;
        defaultSize = new Size(width,height);
        handler.post(this::requestLayout);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = width;
        viewHeight = height;
        Log.i(tag,"onMeasure width:" + width + " height:" + height
                + " ratioW:" + ratioWidth + " ratioH:" + ratioHeight + " mFillMode:" + fillMode
                + " connfd:" + connFd);
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            int finalwidth = width;
            int finalHeight = height;
            // Width that keeps the ratio at full height, e.g. 1920 high at 16:9 gives 1920*16/9 =
            // 3413.
            int compareWidth = height*ratioWidth / ratioHeight;

            try {
                if(fillMode == 1) {
                    int x = 0;
                    int y = 0;
                    // Centers by half the leftover space: for a 1080x1920 view at 16:9 the width
                    // is short, so y = (1920 - 607)/2 = 656.
                    if(width > compareWidth) {
                        x = (width - height * ratioWidth/ratioHeight) / 2 ;
                    } else {
                        y = (height - width * ratioHeight/ratioWidth) / 2 ;
                    }
                    Log.i(tag, "X=" + x + ",y=" + y);
                    setTranslationX(x);
                    setTranslationY(y);
                    // Sets up the second pass: finalwidth is the full-height width and
                    // compareWidth the available width, so the check below picks whichever fit
                    // stays inside.
                    finalHeight = height;
                    finalwidth = height * ratioWidth / ratioHeight;
                    compareWidth = width;

                } else if(fillMode == 2) {
                    // Fit-to-height, e.g. 1920x1080 at 4:3 gives width 1440 and x = 240; a result
                    // wider than the view makes x negative.
                    int x = (width - height * ratioWidth/ratioHeight) / 2 ;
                    Log.d(tag, "x=" + x);
                    setTranslationX(x);
                } else if(fillMode == 3) {
                    int y = (height - width * ratioHeight/ratioWidth) / 2 ;
                    Log.d(tag, "y=" + y);
                    setTranslationY(y);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.i(tag,"finalwidth=" + finalwidth + ",compareWidth=" + compareWidth);
            if (fillMode == 1) {
                // In the 1080x1920 16:9 example 3413 > 1080, so the result is 1080x607.
                if (finalwidth > compareWidth) {
                    finalwidth = width;
                    finalHeight = finalwidth * ratioHeight / ratioWidth;
                } else {
                    finalHeight = height;
                    finalwidth = finalHeight * ratioWidth / ratioHeight;
                }
            } else if (fillMode == 2) {
                finalwidth = height * ratioWidth / ratioHeight;
                finalHeight = height;
                Log.i(tag,"final:width=" + finalwidth + ",height=" + finalHeight);
            } else if (fillMode == 3) {
                finalwidth = width;
                finalHeight = width * ratioHeight / ratioWidth;
                Log.i(tag,"final:width=" + finalwidth + ",height=" + finalHeight);
                setMeasuredDimension(finalwidth, finalHeight);
                return;
            }
            setMeasuredDimension(finalwidth, finalHeight);
        }
    }

    /**
     * Only stores the mode; it takes effect at the next measure, which this does not request.
     */
    public void setFillMode(int mode) {
        fillMode = mode;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(tag,"surfaceChanged connfds:" + connFd + ",width=" + width
                + ",height=" + height);
        surface = holder.getSurface();
        // Forwards the current surface on size or format changes, keyed only by connFd.
        SurfaceListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSurfaceUpdated(connFd, surface);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(tag,"surfaceCreated connfds:" + connFd + ",width=" + viewWidth
                + ",height=" + viewHeight);
        surface = holder.getSurface();
        SurfaceListener listener = listenerRef.get();
        if (listener != null) {
            listener.onSurfaceAttached(gwId, streamId, connFd, surface, viewWidth, viewHeight);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(tag,"surfaceDestroyed connfds:" + connFd);
        SurfaceListener listener = listenerRef.get();
        if (listener != null) {
            // The surface field still holds the old reference after this.
            listener.onConnectionReleased(connFd);
        }
    }
}
