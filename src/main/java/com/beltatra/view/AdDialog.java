/*
 * Builds the whole ad in the constructor. The image comes from the parsed URL through a Fresco
 * controller. The image tap, the close button and a back-key cancel all end in dismiss, so the
 * dismiss listener is the one place where onAdDismiss fires. The listener may be null, and each
 * call to it is guarded.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import vos.hs.R;

/**
 * Full-screen advertisement image with a close button. A tap on the image reports onAdClick and
 * closes; every way of closing reports onAdDismiss once.
 */
public class AdDialog extends Dialog {

    public interface AdDialogListener {
        void onAdClick();

        void onAdDismiss();
    }

    public AdDialog(Context context, String imageUrl, final AdDialogListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // requestWindowFeature has to run before setContentView, because the framework refuses
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ad);
        SimpleDraweeView imageView = (SimpleDraweeView) findViewById(R.id.image_view_ad);
        // Animated images start playing as soon as they have loaded, with no further call needed.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(imageUrl))
                .setAutoPlayAnimations(true)
                .build());
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onAdClick is reported before dismiss, so the listener always gets onAdClick
                // first and onAdDismiss second for the same tap.
                if (listener != null)
                    listener.onAdClick();
                dismiss();
            }
        });
        findViewById(R.id.button_close_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onAdDismiss();
            }
        });
    }
}
