/*
 * Keeps a status and one image resource id for each status. Every setter and toggle ends in
 * showImage, so the image always follows the latest status. An id of 0, meaning not yet set,
 * leaves the current image in place.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button with an on and an off state, each with its own image.
 */
public class SwitchImageButton extends ImageButton {
    public enum Status {
        on,
        off
    }

    /**
     * Starts off, so the off image is the one drawn first.
     */
    private Status status = Status.off;
    private int onImage;
    private int offImage;

    public SwitchImageButton(Context context) {
        super(context);
    }

    public SwitchImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImage(int resId) {
        onImage = resId;
        showImage();
    }

    public void setOffImage(int resId) {
        offImage = resId;
        showImage();
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
        showImage();
    }

    public void toggle() {
        setStatus(status == Status.on ? Status.off : Status.on);
    }

    /**
     * Example: with status on, onImage 0 and offImage set, nothing changes until setOnImage
     * supplies an id.
     */
    private void showImage() {
        int resId = status == Status.on ? onImage : offImage;
        if (resId != 0) {
            setImageResource(resId);
        }
    }
}
