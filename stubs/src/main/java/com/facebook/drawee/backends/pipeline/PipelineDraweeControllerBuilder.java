// Stand-in for Fresco's PipelineDraweeControllerBuilder (see Fresco.java): collects a controller's
// Uri and listener.
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

public class PipelineDraweeControllerBuilder {
    private Uri uri;
    private boolean autoPlayAnimations;
    private BaseControllerListener<? super ImageInfo> controllerListener;

    PipelineDraweeControllerBuilder() {
    }

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Kept for animated images; this stand-in decodes still images only.
     */
    public PipelineDraweeControllerBuilder setAutoPlayAnimations(boolean autoPlayAnimations) {
        // build never hands this flag on to the controller.
        this.autoPlayAnimations = autoPlayAnimations;
        return this;
    }

    /**
     * Accepts only a BaseControllerListener, where Fresco's builder takes any ControllerListener.
     */
    public PipelineDraweeControllerBuilder setControllerListener(BaseControllerListener<? super ImageInfo> listener) {
        this.controllerListener = listener;
        return this;
    }

    public AbstractDraweeController build() {
        return new AbstractDraweeController(uri, controllerListener) {
        };
    }
}
