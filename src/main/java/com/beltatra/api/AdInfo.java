package com.beltatra.api;

import java.io.Serializable;

/**
 * One splash entry: a maxim with its author, or an image ad (a file key) with its display time,
 * full-screen flag and link.
 */
public final class AdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    String maxim;
    String from;
    String imageFile;
    boolean fullscreen;
    int delaySeconds;
    String link;

    public final boolean isImageMode() {
        return imageFile != null && imageFile.length() > 0;
    }

    public final boolean isFullscreenMode() {
        return fullscreen;
    }

    public final String getMaxim() {
        return maxim == null ? "" : maxim;
    }

    public final String getFrom() {
        return from == null ? "" : from;
    }

    public final String getImageFile() {
        return imageFile;
    }

    public final int getDelaySeconds() {
        return delaySeconds;
    }

    public final String getLink() {
        return link;
    }
}
