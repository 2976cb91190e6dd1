// Stand-in for Fresco's com.facebook.drawee.controller.BaseControllerListener (see Fresco.java):
// the callbacks a controller makes about its image; each does nothing unless overridden.
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;

public class BaseControllerListener<INFO> {
    public void onFinalImageSet(String id, INFO imageInfo, Animatable animatable) {
    }

    public void onIntermediateImageSet(String id, INFO imageInfo) {
    }

    public void onFailure(String id, Throwable throwable) {
    }
}
