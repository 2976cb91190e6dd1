// Stand-in for the WebRTC media engine's org.webrtc.VideoRendererGui (2016 API; the served builds
// lack it): the areas of a GLSurfaceView (in percent of its size) where videos are shown. No GL
// drawing is done; the surface counts as ready as soon as it is set, so the ready callback runs on
// the main thread right after setView.
package org.webrtc;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class VideoRendererGui {
    private static GLSurfaceView surface;

    private static final class YuvImageRenderer implements VideoRenderer.Callbacks {
        int x;
        int y;
        int width;
        int height;
        RendererCommon.ScalingType scalingType;
        boolean mirror;
        RendererCommon.RendererEvents rendererEvents;

        synchronized void setPosition(int x, int y, int width, int height,
                RendererCommon.ScalingType scalingType, boolean mirror) {
            if (x < 0 || x > 100 || y < 0 || y > 100 || width < 0 || width > 100 || height < 0
                    || height > 100 || x + width > 100 || y + height > 100) {
                throw new RuntimeException("Incorrect window parameters.");
            }
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        surface = view;
        if (eglContextReadyCallback != null) {
            new Handler(Looper.getMainLooper()).post(eglContextReadyCallback);
        }
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
            RendererCommon.ScalingType scalingType, boolean mirror) {
        YuvImageRenderer renderer = new YuvImageRenderer();
        renderer.setPosition(x, y, width, height, scalingType, mirror);
        return renderer;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width,
            int height, RendererCommon.ScalingType scalingType, boolean mirror) {
        ((YuvImageRenderer) renderer).setPosition(x, y, width, height, scalingType, mirror);
    }

    public static synchronized void setRendererEvents(VideoRenderer.Callbacks renderer,
            RendererCommon.RendererEvents rendererEvents) {
        ((YuvImageRenderer) renderer).rendererEvents = rendererEvents;
    }
}
