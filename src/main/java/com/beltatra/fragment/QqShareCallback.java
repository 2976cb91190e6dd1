/*
 * Builds a share bundle from the page's share info and hands it to the QQ SDK's shareToQQ after
 * closing the waiting dialog.
 */
package com.beltatra.fragment;

import android.os.Bundle;

import vos.hs.R;

final class QqShareCallback
        implements WebViewBaseFragment.ShareInfoCallback
{

    QqShareCallback(ShareMenuHandler menu)
    {
        this.menu = menu;
    }

    @Override
    public final void onShareInfo(String title, String summary, String imageUrl, String url)
    {
        menu.owner.fragment.dismissWaitingDialog();
        // A missing URL, or one of five characters or fewer, falls back to the page's current URL.
        if(url == null || url.length() <= 5)
            url = menu.owner.fragment.getCurrentUrl();
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("targetUrl", url);
        if(title == null || title.length() <= 0)
            title = url;
        bundle.putString("title", title);
        // The literal text "null" in any case counts as no summary. Longer summaries are cut to 50
        // characters, so an 80-character summary keeps its first 50.
        if(summary != null && !summary.equalsIgnoreCase("null") && summary.length() > 0)
        {
            if(summary.length() > 50)
                summary = summary.substring(0, 50);
            bundle.putString("summary", summary);
        }
        if(imageUrl != null && imageUrl.length() > 0)
            bundle.putString("imageUrl", imageUrl);
        bundle.putString("appName", menu.owner.fragment.getString(R.string.app_name));
        try
        {
            // Any exception from the SDK call is dropped, so a failed share leaves no trace.
            menu.owner.fragment.tencent.shareToQQ(menu.owner.fragment.getActivity(), bundle, menu.owner.fragment.new QqShareListener((byte)0));
        }
        catch(Exception ignored) { }
    }

    final ShareMenuHandler menu;
}
