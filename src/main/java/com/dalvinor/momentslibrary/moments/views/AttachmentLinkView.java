/*
 * Displays one LinkAttachment as a grey horizontal strip with a square picture and up to two lines
 * of text filling the rest of the width. setLink fills both views and keeps the link for the click
 * handler, which passes it with the hosting Activity to the SDK's callbacks.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.utils.ImageDownloader;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.LinkAttachment;
import com.dalvinor.momentslibrary.moments.sdk.MomentsSdk;

/**
 * A shared link: its picture beside its title (the content when there is no title). A tap opens
 * it through the host.
 */
public class AttachmentLinkView extends LinearLayout {
    private final ImageView imageView;
    private final TextView titleView;
    private LinkAttachment link;

    public AttachmentLinkView(Context context) {
        this(context, null);
    }

    public AttachmentLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFFF0F0F0);
        // 48 dp in pixels; the text padding is a sixth of it, 8 dp.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(size, size));
        titleView = new TextView(context);
        titleView.setPadding(size / 6, 0, size / 6, 0);
        titleView.setTextColor(getResources().getColor(R.color.colorDarkText));
        titleView.setMaxLines(2);
        // Zero width with weight 1 gives the title all the space left after the picture.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing before setLink has run, outside an Activity context, or while
                // MomentsSdk has no callbacks.
                if (link != null && getContext() instanceof Activity && MomentsSdk.getInstance().callbacks != null) {
                    MomentsSdk.getInstance().callbacks.openLink((Activity) getContext(), link);
                }
            }
        });
    }

    public void setLink(LinkAttachment link) {
        this.link = link;
        // Text falls back from title to content to url, skipping null or empty values; an empty
        // title with null content shows the url.
        String title = link.title != null && link.title.length() > 0 ? link.title : link.content;
        titleView.setText(title != null && title.length() > 0 ? title : link.url);
        // Without an image the picture is set to transparent, so a reused view does not keep an
        // earlier link's picture.
        if (link.getImage().length() > 0) {
            ImageDownloader.getInstance().displayImage(link.getImage(), null, imageView);
        } else {
            imageView.setImageResource(android.R.color.transparent);
        }
    }
}
