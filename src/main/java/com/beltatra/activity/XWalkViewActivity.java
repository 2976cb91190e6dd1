/*
 * Web view activity that watches the soft keyboard through a KeyboardPopup and shrinks the root
 * layout's first child to end above the keyboard. The popup is created in onCreate and shown after
 * layout. It reports heights only between onResume and onPause, when its listener is this
 * activity, and is dismissed in onDestroy. Resizing only happens on API 21 and above.
 */
package com.beltatra.activity;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.beltatra.util.KeyboardHeightListener;
import com.beltatra.util.KeyboardPopup;

import vos.hs.R;

public class XWalkViewActivity extends WebViewBaseActivity implements KeyboardHeightListener {
    private KeyboardPopup keyboardPopup;
    private ViewGroup activityLayout;

    @Override
    protected final void setContentLayout() {
        // The layout must contain activitylayout, which onCreate looks up.
        setContentView(R.layout.activity_xwalk_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    /* create / re-recreate the keyboard popup */
        keyboardPopup = new KeyboardPopup(this);

        activityLayout = (ViewGroup) findViewById(R.id.activitylayout);
        // Posted so it runs after the view is attached. If the window token is still null then,
        // the popup is never shown.
        activityLayout.post(new Runnable() {
            public void run() {
                KeyboardPopup popup = keyboardPopup;
                // the popup can only be shown once its parent view is attached to a window
                if (!popup.isShowing() && popup.parentView.getWindowToken() != null) {
                    popup.setBackgroundDrawable(new ColorDrawable(0));
                    // Shown with a transparent background at gravity 0, position 0,0, of the
                    // parent view.
                    popup.showAtLocation(popup.parentView, 0, 0, 0);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the listener stops height callbacks while the activity is paused.
        keyboardPopup.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        keyboardPopup.listener = this;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        keyboardPopup.listener = null;
        keyboardPopup.dismiss();
    }


    @Override
    public final void onKeyboardHeightChanged(int height, int orientation) {

        if (Build.VERSION.SDK_INT >= 21) {
            String orient = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "portrait" : "landscape";
            Log.i(getClass().getName(), "onKeyboardHeightChanged in pixels: " + height + " " + orient);

            if (height > 0) {
                // With a 1800 px layout and a 700 px keyboard, the child is set to 1100 px. A
                // height of 0 or less restores MATCH_PARENT.
                activityLayout.getChildAt(0).getLayoutParams().height = activityLayout.getHeight() - height;
            } else {
                activityLayout.getChildAt(0).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            activityLayout.requestLayout();
        }

    }


}
