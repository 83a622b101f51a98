/*
 * Base render view that sizes itself to the remote video's aspect ratio and rotates or mirrors the
 * picture through the TextureView transform. Subclasses supply the surface and register themselves
 * as the SurfaceTexture listener. setAspectRatio records the video size and posts a layout request
 * to the main thread, which leads to onMeasure choosing the measured size from ratioW, ratioH and
 * fillMode. The rotation and mirror setters, and every surface size change, rebuild the transform
 * from the last stored view size.
 */
package com.tencent.trro;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

/**
 * TextureView that keeps the video aspect ratio and applies rotation and mirroring.
 */
public abstract class BaseTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public String tag = "TXEGLBaseSurfaceView";
    /**
     * Used until setAspectRatio supplies the real video dimensions; configureTransform reads it
     * with width and height swapped.
     */
    public Size videoSize = new Size(640, 360);
    public String gwId;
    public int streamId;
    public int connFd;
    public int fillMode;
    public int mirrorType;

    public int viewWidth;
    public int viewHeight;
    public int rotation;

    /**
     * Zero means no ratio is known yet, and onMeasure then keeps the size given by the layout
     * specs.
     */
    public int ratioW = 0;
    public int ratioH = 0;

    public Surface surface;

    /**
     * Main-looper handler, so layout requests posted from other threads run on the UI thread.
     */
    public Handler handler;

    public BaseTextureView(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The matrix gets the mirror first, then the rotation. For ROTATION_90 and ROTATION_270 it
     * scales uniformly by the larger of the two view-to-video ratios so the picture covers the
     * view, then rotates about the center by 90*(rotation-2): -90 for ROTATION_90 (1) and +90 for
     * ROTATION_270 (3).
     */
    public void configureTransform(int viewWidth, int viewHeight) {
        Log.i(tag, "configureTransform viewWidth:" + viewWidth + " viewHeight:" + viewHeight +
                " rotation:" + rotation + " mirrorType:" + mirrorType);
        if (null == videoSize) {
            return;
        }

        Matrix matrix = new Matrix();

        // Mirror
        applyMirror(matrix);

        // Rotate
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);

        // Width and height are swapped because the buffer is shown rotated
        RectF bufferRect = new RectF(0, 0, videoSize.getHeight(), videoSize.getWidth());

        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // setRectToRect replaces the whole matrix and discards any mirror scale from applyMirror,
        // which is why applyMirror mirrors these two rotations through setScaleX on the view
        // instead.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            // Move bufferRect to the center position of the View
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());

            // Map the view rectangle onto the buffer rectangle
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);

            // Scale so that the larger ratio is used and the aspect ratio is kept
            float scale = Math.max((float) viewHeight / videoSize.getHeight(), (float) viewWidth / videoSize.getWidth());

            // Set the center of gravity in the center for scaling
            matrix.postScale(scale, scale, centerX, centerY);

            // Set the rotation direction and rotation center
            matrix.postRotate(90 * (rotation -2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        setTransform(matrix);
        Log.i(tag, "configureTransform complete");
    }

    /**
     * Set mirror image
     * @param matrix matrix that receives the mirror scale
     */
    public final void applyMirror(Matrix matrix) {
        // For 0 and 180 the flip goes into the matrix about the view's current horizontal center;
        // for 90 and 270 it must go on the view, because the matrix is overwritten later. Any
        // mirrorType other than 1 resets scaleX to 1.
        if (mirrorType == 1) {
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                setScaleX(-1);
            } else { // Centered mirror image
                setScaleX(1);
                matrix.setScale(-1, 1, getWidth() / 2, 0);
            }
        } else {
            if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
                setScaleX(1);
            } else {
                setScaleX(1);
                matrix.setScale(1, 1);
            }
        }
    }

    /**
     * Non-positive or unchanged ratios return early, so calling this with the same size on every
     * frame costs only the comparison.
     */
    public void setAspectRatio(int ratioW, int ratioH) {
        if (ratioW <= 0 || ratioH <= 0) {
            return;
        }

        // The width and height of the scene have not changed
        if (ratioW == this.ratioW && this.ratioH == ratioH) {
            return;
        }

        Log.i(tag, "setAspectRation width:" + ratioW +
                " height:" + ratioH + " connfds:" + this.connFd);
        this.ratioW = ratioW;
        this.ratioH = ratioH;
        videoSize = new Size(ratioW, ratioH);

        // Then, all placements are handled in onMeasure
        handler.post(this::requestLayout);
    }

    // Self-adaptive aspect ratio
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = width;
        viewHeight = height;
        Log.i(tag, "onMeasure width:" + viewWidth + " height:" + viewHeight + " ratioW:" + ratioW +
                " ratioH:" + ratioH + " mFillMode:" + fillMode);
        // With fill mode 0 the result always covers the view. For a 1080x1920 spec and a 16:9
        // ratio, canvasDesWidth = 1920*16/9 = 3413, so 1080 <= 3413 keeps height 1920 and width
        // becomes 3413, wider than the view.
        if (this.ratioW != 0 && this.ratioH != 0) {
            int canvasSrcWidth = width;
            int canvasDesWidth = height * this.ratioW / this.ratioH;
            // Fill mode 1 centers the view with a translation
            if (fillMode == 1) {
                try {
                    int transX = 0;
                    int transY = 0;
                    // Fill mode 1 fits the view instead. For a 1920x1080 spec and 4:3,
                    // canvasDesWidth = 1440, so transX = (1920-1440)/2 = 240; then canvasSrcWidth
                    // 1440 <= 1920 gives a 1440x1080 view shifted 240 px right. Integer division
                    // truncates at each step.
                    if (width > canvasDesWidth) {
                        transX = (width - height * this.ratioW / this.ratioH) / 2;
                    } else {
                        transY = (height - this.ratioH * width / this.ratioW) / 2;
                    }
                    setTranslationX(transX);
                    setTranslationY(transY);
                    canvasSrcWidth = this.viewHeight * this.ratioW / this.ratioH;
                    canvasDesWidth = this.viewWidth;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (canvasSrcWidth <= canvasDesWidth) {
                height = this.viewHeight;
                width = this.ratioW * height / this.ratioH;
            } else {
                width = this.viewWidth;
                height = this.ratioH * width / this.ratioW;
            }
        }
        setMeasuredDimension(width, height);
    }

    public void setFillMode(int fillMode) {
        this.fillMode = fillMode;
    }

    /**
     * Uses the stored viewWidth and viewHeight, which stay 0 until the first measure or surface
     * size change.
     */
    public void setViewMirror(int type) {
        this.mirrorType = type;
        configureTransform(viewWidth, viewHeight);
    }

    public void setViewRotation(int rotation) {
        this.rotation = rotation;
        configureTransform(viewWidth, viewHeight);
    }

    public abstract Surface getSurface();

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // Stores the new size so that later rotation or mirror changes reuse it, then rebuilds the
        // transform.
        Log.i(tag, "onSurfaceTextureSizeChanged width:" + width + " height:" + height + " connfds:" + connFd);
        viewWidth = width;
        viewHeight = height;
        configureTransform(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    public String getGwId() {
        return gwId;
    }

    public int getStreamId() {
        return streamId;
    }

}
