/*
 * Completes the share info. It cleans the body text returned by the script and strips the page
 * title when the text starts with it. It then reports the title, the summary, the image URL from
 * ShareImageCallback and the current URL to that callback's ShareInfoCallback.
 */
package com.beltatra.fragment;

import android.text.Html;
import android.webkit.ValueCallback;

final class ShareSummaryCallback implements ValueCallback<String> {
    final ShareImageCallback imageCallback;
    final String imageUrl;

    ShareSummaryCallback(ShareImageCallback imageCallback, String imageUrl) {
        this.imageCallback = imageCallback;
        this.imageUrl = imageUrl;
    }

    @Override
    public final void onReceiveValue(String value) {
        // Escaped tabs and newlines become spaces so the summary stays on one line, and
        // Html.fromHtml then decodes entities and drops tags.
        String summary = Html.fromHtml(value.replace("\\n", " ").replace("\\t", " ").replace("\\u003C", "<").replace("\\\"", "\"").replace("&amp;", "&")).toString();
        if (summary.startsWith("\"")) {
            // The quotes around the string literal are removed.
            summary = summary.substring(1, summary.length() - 1);
        }
        // With title "News" and text "News Today", the summary becomes " Today", and the leading
        // space is kept.
        if (summary.startsWith(this.imageCallback.fragment.getWebTitle())) {
            summary = summary.substring(this.imageCallback.fragment.getWebTitle().length());
        }
        this.imageCallback.callback.onShareInfo(this.imageCallback.fragment.getWebTitle(), summary, this.imageUrl, this.imageCallback.fragment.getCurrentUrl());
    }
}
