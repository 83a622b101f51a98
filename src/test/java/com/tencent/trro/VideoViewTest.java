/*
 * Checks how TXCloudVideoView sizes and places its two kinds of render view, AspectSurfaceView and
 * TextureRemoteView, for each fill mode. It also checks that bad or repeated aspect ratios queue
 * nothing, how the texture view's transform follows rotation and mirroring, and which surface
 * events reach a SurfaceListener. Every view comes from surfaceView or textureView, which put it
 * in a fresh TXCloudVideoView. layout then sets a 16:9 ratio through that parent, measures the
 * parent and reads back the child's size and offset. All views share one listener, which records
 * each call in surfaceEvents.
 */
package com.tencent.trro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.tencent.trro.rtmp.ui.TXCloudVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** TXCloudVideoView with its two render views: sizing by fill mode, transform, surface events. */
@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    /**
     * The Robolectric application, used as the context of every view built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener call becomes one string, in call order, so a whole sequence can be checked
     * with a single assertEquals.
     */
    private final List<String> surfaceEvents = new CopyOnWriteArrayList<>();
    /**
     * One listener is shared by every view the helpers build, so events from the surface view and
     * the texture view land in the same list.
     */
    private final SurfaceListener listener = new SurfaceListener() {
        @Override
        public void onSurfaceAttached(String gwId, int streamId, int connFd, Surface surface, int width, int height) {
            // The Surface object is left out and only the ids and size are kept, e.g. "attached
            // p1/gw1 2 5 640x360".
            surfaceEvents.add("attached " + gwId + " " + streamId + " " + connFd + " " + width + "x" + height);
        }

        @Override
        public void onSurfaceUpdated(int connFd, Surface surface) {
            surfaceEvents.add("updated " + connFd);
        }

        @Override
        public void onConnectionReleased(int connFd) {
            surfaceEvents.add("released " + connFd);
        }
    };

    /** Sets 16:9 through the child's holder, lays it out at width x height, and returns the child's measured size. */
    private String layout(View child, int width, int height) {
        // The child must already sit in a TXCloudVideoView, as the helpers below arrange, or this
        // cast fails.
        TXCloudVideoView holder = (TXCloudVideoView) child.getParent();
        holder.setAspectRation(1280, 720);
        // Lets the work that the ratio change posts to the main looper run before the measure
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the holder is measured with exact specs, so the child's size and translation show
        // how the holder fits the ratio into the box.
        holder.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Translations are cut to int, giving strings such as "1280x720 at 320,0".
        return child.getMeasuredWidth() + "x" + child.getMeasuredHeight()
                + " at " + (int) child.getTranslationX() + "," + (int) child.getTranslationY();
    }

    private AspectSurfaceView surfaceView(int fillMode) {
        // Gateway "p1/gw1", stream 2 and connection 5 are the values the attached events must
        // later report.
        AspectSurfaceView view = new AspectSurfaceView(app, "p1/gw1", 2, 5, listener);
        view.setFillMode(fillMode);
        // Adding the view to a new holder makes getParent() that holder, which layout relies on.
        new TXCloudVideoView(app).addVideoView(view);
        return view;
    }

    private TextureRemoteView textureView(int fillMode) {
        TextureRemoteView view = new TextureRemoteView(app, "p1/gw1", 2, 5, listener);
        view.setFillMode(fillMode);
        new TXCloudVideoView(app).addVideoView(view);
        return view;
    }

    @Test
    public void surfaceViewFollowsFillMode() {
        AspectSurfaceView stretch = surfaceView(0);
        TXCloudVideoView holder = (TXCloudVideoView) stretch.getParent();
        assertSame(stretch, holder.getSurfaceView());
        // Mode 0 stretches the surface view to the whole 1920x720 box, while ratioWidth still
        // records the 1280 that was set.
        assertEquals("1920x720 at 0,0", layout(stretch, 1920, 720));
        assertEquals(1280, stretch.ratioWidth);

        AspectSurfaceView centred = surfaceView(1);
        // Mode 1 keeps 16:9 inside the box. In 1920x720 the height limits it to 1280x720, centred
        // at (1920-1280)/2 = 320. In 1280x1080 the width limits it, leaving (1080-720)/2 = 180
        // above.
        assertEquals("1280x720 at 320,0", layout(centred, 1920, 720));
        assertEquals("1280x720 at 0,180", layout(centred, 1280, 1080));
        AspectSurfaceView fitHeight = surfaceView(2);
        assertEquals("1280x720 at 320,0", layout(fitHeight, 1920, 720));
        AspectSurfaceView fitWidth = surfaceView(3);
        // Mode 3 fills the width: 1920 wide means 1080 high, so it overflows a 720 box by 360 and
        // shifts up by half of that, -180.
        assertEquals("1920x1080 at 0,-180", layout(fitWidth, 1920, 720));
    }

    @Test
    public void textureViewFollowsFillMode() {
        TextureRemoteView fit = textureView(0);
        TXCloudVideoView holder = (TXCloudVideoView) fit.getParent();
        assertSame(fit, holder.getGLSurfaceView());
        // Removing the view and adding it back must leave one child, not two.
        holder.removeVideoView();
        holder.addVideoView(fit);
        assertEquals(1, holder.getChildCount());
        // Unlike the surface view, the texture view in mode 0 keeps 16:9 from the width: 1920 wide
        // gives 1080 high with no offset.
        assertEquals("1920x1080 at 0,0", layout(fit, 1920, 720));
        TextureRemoteView centred = textureView(1);
        assertEquals("1280x720 at 320,0", layout(centred, 1920, 720));
    }

    @Test
    public void badAndRepeatedRatiosChangeNothing() {
        AspectSurfaceView surface = surfaceView(0);
        TextureRemoteView texture = textureView(0);
        layout(surface, 1920, 720);
        layout(texture, 1920, 720);
        // Zero width, negative height, and the 1280x720 that is already set are all ignored.
        for (int[] size : new int[][] {{0, 720}, {1280, -1}, {1280, 720}}) {
            surface.setAspectRatio(size[0], size[1]);
            texture.setAspectRatio(size[0], size[1]);
        }
        // Nothing was posted to the main looper, and the stored heights stay 720. Note the two
        // views name the field differently.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        assertEquals(720, surface.ratioHeight);
        assertEquals(720, texture.ratioH);
    }

    /** Where the transform sends the vector (1, 0). */
    private static String direction(TextureRemoteView view) {
        // mapVectors ignores translation, and dividing by the length removes scale, so only
        // rotation and flips show. E.g. a quarter turn yields 0,-1.
        float[] vector = {1, 0};
        view.getTransform(new Matrix()).mapVectors(vector);
        double length = Math.hypot(vector[0], vector[1]);
        return Math.round(vector[0] / length) + "," + Math.round(vector[1] / length);
    }

    @Test
    public void rotationAndMirrorSetTheTransform() {
        TextureRemoteView view = textureView(0);
        // Gives the view a 1280x720 surface size before the transform is read.
        view.onSurfaceTextureSizeChanged(new SurfaceTexture(0), 1280, 720);
        assertEquals("1,0", direction(view));
        view.setViewRotation(Surface.ROTATION_90);
        // On screen, with y pointing down, ROTATION_90 turns the unit x vector to point up.
        assertEquals("0,-1", direction(view));
        view.setViewRotation(Surface.ROTATION_270);
        assertEquals("0,1", direction(view));
        view.setViewRotation(Surface.ROTATION_180);
        assertEquals("-1,0", direction(view));
        view.setViewRotation(Surface.ROTATION_0);
        view.setViewMirror(1);
        // At rotation 0 the mirror is a flip of x inside the matrix.
        assertEquals("-1,0", direction(view));
        view.setViewRotation(Surface.ROTATION_90);
        // At a quarter turn the mirror shows as scaleX -1 on the view. At 180 scaleX is back to 1,
        // and the matrix's flip cancels the half turn, giving 1,0.
        assertEquals(-1f, view.getScaleX(), 0f);
        view.setViewRotation(Surface.ROTATION_180);
        assertEquals(1f, view.getScaleX(), 0f);
        assertEquals("1,0", direction(view));
        view.setViewRotation(Surface.ROTATION_90);
        view.setViewMirror(0);
        // Turning the mirror off at a quarter turn restores scaleX to 1.
        assertEquals(1f, view.getScaleX(), 0f);
    }

    @Test
    public void surfaceEventsReachListenerUntilItIsGone() {
        AspectSurfaceView surface = surfaceView(0);
        SurfaceHolder holder = surface.getHolder();
        // Robolectric's fake holder keeps the callbacks the view registered. The expected list
        // below holds one set of events per view, so exactly one is registered.
        Set<SurfaceHolder.Callback> callbacks = shadowOf(surface).getFakeSurfaceHolder().getCallbacks();
        // Sets the size that the first attached event reports, before any surface callback runs.
        surface.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 360);
            callback.surfaceDestroyed(holder);
        }
        TextureRemoteView texture = textureView(0);
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // The texture events take their 320x180 size straight from the callback arguments.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 320, 180);
        texture.getSurfaceTextureListener().onSurfaceTextureSizeChanged(surfaceTexture, 320, 180);
        texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(surfaceTexture);
        assertEquals(List.of("attached p1/gw1 2 5 640x360", "updated 5", "released 5",
                "attached p1/gw1 2 5 320x180", "updated 5", "released 5"), surfaceEvents);

        // Once listenerRef is cleared, neither view reaches the listener, so the extra create,
        // destroy and available calls add no events and the count stays 6.
        surface.listenerRef.clear();
        texture.listenerRef.clear();
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(holder);
            callback.surfaceDestroyed(holder);
        }
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 320, 180);
        assertEquals(6, surfaceEvents.size());
    }
}
