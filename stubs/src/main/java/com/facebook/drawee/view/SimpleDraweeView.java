// Stand-in for Fresco's com.facebook.drawee.view.SimpleDraweeView (see Fresco.java): an ImageView
// that shows what its controller loads.
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.controller.AbstractDraweeController;

/**
 * Attaches the controller at once; Fresco waits until the view is attached.
 */
public class SimpleDraweeView extends ImageView {
    private AbstractDraweeController controller;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(AbstractDraweeController controller) {
        this.controller = controller;
        if (controller != null) {
            controller.onAttach(this);
        }
    }
}
