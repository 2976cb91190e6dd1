package com.beltatra.fragment;

import android.text.Html;
import android.webkit.ValueCallback;

final class ShareSummaryCallback implements ValueCallback<String> {
    final /* synthetic */ ShareImageCallback this$1;
    final /* synthetic */ String val$imageUrl;

    ShareSummaryCallback(ShareImageCallback webViewBaseFragment$17, String imageUrl) {
        this.this$1 = webViewBaseFragment$17;
        this.val$imageUrl = imageUrl;
    }

    @Override
    public final void onReceiveValue(String value) {
        // The value arrives as a JavaScript string literal, so escape sequences are undone before
        // HTML entities are decoded.
        String s = Html.fromHtml(value.replace("\\n", " ").replace("\\t", " ").replace("\\u003C", "<").replace("\\\"", "\"").replace("&amp;", "&")).toString();
        if (s.startsWith("\"")) {
            // The quotes around the string literal are removed.
            s = s.substring(1, s.length() - 1);
        }
        // Removes a leading copy of the page title so the summary does not repeat it.
        if (s.startsWith(this.this$1.val$fragment.getWebTitle())) {
            s = s.substring(this.this$1.val$fragment.getWebTitle().length());
        }
        this.this$1.val$callback.onShareInfo(this.this$1.val$fragment.getWebTitle(), s, this.val$imageUrl, this.this$1.val$fragment.getCurrentUrl());
    }
}
