/*
 * Holds one texture view and one surface view inside a frame layout, and hands out the rendering
 * Surface and aspect-ratio control for whichever of them is set. Each addVideoView call removes
 * the previous view of its own kind, plus any other child of that class, before attaching the new
 * view. getSurface and setAspectRation both prefer the texture view when both are set. The
 * texture-view flag is static, so every instance shares it.
 */
package com.tencent.trro.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.trro.AspectSurfaceView;
import com.tencent.trro.BaseTextureView;

/*
视频显示控件
功能说明：
界面上显示视频画面需要 View 控件作为画布，本控件承载 SurfaceView 或 TextureView 用于渲染视频画面。
*/

public class TXCloudVideoView extends FrameLayout implements View.OnTouchListener {

    private static final String TAG = "TXCloudVideoView";
    private int mFillMode;
    private BaseTextureView mTextureView;
    private AspectSurfaceView mSurfaceView;

    private Context mContext;
    /**
     * Static, so calling useTextureView on one instance changes what isUseTextureView reports on
     * all of them; nothing in this class reads it to pick a view.
     */
    private static boolean mUseTextureView = false;

    public void useTextureView(boolean use) {
        mUseTextureView = use;
    }

    public boolean isUseTextureView() {
        return mUseTextureView;
    }

    public TXCloudVideoView(Context context) {
        this(context, null);
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Fill mode starts at 1 and is only stored and returned here; it is never passed to either
        // view.
        mFillMode = 1;
    }

    public BaseTextureView getGLSurfaceView() {
        return mTextureView;
    }

    public void addVideoView(BaseTextureView textureView) {
        // Passing the view already held returns early, so it is not detached and reattached.
        if (mTextureView == textureView) {
            return;
        }

        if (null != mTextureView) {
            removeView(mTextureView);
        }
        // Any other BaseTextureView children are removed too, so after addView the new view is the
        // only child of its class.
        removeChildren(BaseTextureView.class);

        mTextureView = textureView;
        Log.i(TAG, "addTextureView");
        addView(mTextureView);
    }

    public void addVideoView(AspectSurfaceView surfaceView) {
        if (mSurfaceView == surfaceView) {
            return;
        }

        if (null != mSurfaceView) {
            removeView(mSurfaceView);
        }
        removeChildren(AspectSurfaceView.class);

        mSurfaceView = surfaceView;
        Log.i(TAG, "addSurfaceView");
        addView(mSurfaceView);
    }

    public Surface getSurface() {
        // The texture view takes precedence when both are set; with neither set the result is
        // null, which callers must handle.
        if (mTextureView != null) {
            return mTextureView.getSurface();
        }

        if (mSurfaceView != null) {
            return mSurfaceView.getHolder().getSurface();
        }
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public AspectSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public void setFillMode(int type) {
        mFillMode = type;
    }

    public int getFillMode() {
        return mFillMode;
    }

    public void setAspectRation(int videoWidth, int videoHeight) {
        // With both views set only the texture view gets the ratio; with neither set the call does
        // nothing.
        if (mTextureView != null) {
            mTextureView.setAspectRatio(videoWidth, videoHeight);
        } else if (mSurfaceView != null) {
            mSurfaceView.setAspectRatio(videoWidth, videoHeight);
        }
    }

    public Context getViewContext() {
        return mContext;
    }

    /**
     * removeVideoView lets go of its views without detaching them, so one may still be a child
     * when the next view of its kind is added.
     */
    private void removeChildren(Class<? extends View> type) {
        // Walks backwards so that removeViewAt does not shift the indices still to be visited.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (type.isInstance(getChildAt(i))) {
                removeViewAt(i);
            }
        }
    }

    /**
     * Afterwards getSurface returns null and setAspectRation does nothing, though the old views
     * may still be children of this layout.
     */
    public void removeVideoView() {
        if (mTextureView != null) {
            mTextureView = null;
        }
        if (mSurfaceView != null) {
            mSurfaceView = null;
        }
    }
}
