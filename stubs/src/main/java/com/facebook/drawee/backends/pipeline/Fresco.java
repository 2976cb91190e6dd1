// Stand-in for Fresco's com.facebook.drawee.backends.pipeline.Fresco. The served AAR
// (com.facebook.fresco:fresco 1.13.0) was tried: Fresco.initialize runs SoLoader.init, and its
// default image pipeline keeps encoded images in NativeMemoryChunk, whose class loads
// libimagepipeline.so, shipped only for Android ABIs, so no image can load under Robolectric.
// This stand-in keeps the called members: controllers fetch and decode their image themselves.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    private Fresco() {
    }

    /**
     * Nothing to set up: each controller does its own fetch.
     */
    public static void initialize(Context context) {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
