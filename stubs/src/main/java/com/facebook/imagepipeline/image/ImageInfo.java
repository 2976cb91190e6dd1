// Stand-in for Fresco's com.facebook.imagepipeline.image.ImageInfo. Fresco's served AAR (1.13.0)
// decodes through native memory chunks built only for Android devices, so it can't run under
// Robolectric; see Fresco.java.
package com.facebook.imagepipeline.image;

public interface ImageInfo {
    int getWidth();

    int getHeight();
}
