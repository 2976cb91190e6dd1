/*
 * Starts the collection of share info. It receives the page HTML from a script evaluation and
 * picks a thumbnail URL from it, preferring an img with class rich_media_thumb and otherwise the
 * first img tag. It then evaluates a second script for the body text and passes that text and the
 * URL to ShareSummaryCallback, which completes the ShareInfoCallback.
 */
package com.beltatra.fragment;

import android.webkit.ValueCallback;

import com.beltatra.utils.Logger2;

final class ShareImageCallback implements ValueCallback<String> {
    final WebViewBaseFragment.ShareInfoCallback callback;
    final WebViewBaseFragment fragment;

    ShareImageCallback(WebViewBaseFragment fragment, WebViewBaseFragment.ShareInfoCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(String value) {
        // The value arrives as a JavaScript string literal, so escaped angle brackets, newlines
        // and quotes are restored and &amp; is decoded before any searching.
        String html = value.replace("\\u003C", "<").replace("\\n", "\n").replace("\\\"", "\"").replace("&amp;", "&");
        Logger2.logDebug(this.fragment.logTag, "images: " + html);
        // The search runs on a lowercased copy, and the index it finds is applied to html itself.
        int start = html.toLowerCase().indexOf("<img class=\"rich_media_thumb\"");
        if (start < 0) {
            start = html.toLowerCase().indexOf("<img ");
        }
        String imageUrl;
        // Walk the <img> tags until one has a usable src attribute
        while (true) {
            if (start < 0) {
                imageUrl = null;
                break;
            }
            // Moves past the tag opening so the next search cannot find the same tag again; for
            // the class match this skips only the first five characters, which still lie inside
            // the tag.
            start += "<img ".length();
            html = html.substring(start);
            int srcStart = html.indexOf("src=\"");
            if (srcStart >= 0) {
                srcStart += "src=\"".length();
                html = html.substring(srcStart);
                // Inline data URIs are not usable as a link, so the loop moves on to the next img.
                if (!html.startsWith("data:image")) {
                    int quoteIndex = html.indexOf("\"");
                    if (quoteIndex >= 0) {
                        imageUrl = html.substring(0, quoteIndex);
                        if (imageUrl.startsWith("//")) {
                            imageUrl = (this.fragment.getCurrentUrl().toLowerCase().startsWith("https://") ? "https:" : "http:") + imageUrl;
                        } else if (imageUrl.startsWith("/")) {
                            // A root-relative "/a.jpg" becomes the scheme plus currentDomain plus
                            // "/a.jpg".
                            imageUrl = (this.fragment.getCurrentUrl().toLowerCase().startsWith("https://") ? "https://" : "http://") + this.fragment.currentDomain + imageUrl;
                        } else if (!imageUrl.toLowerCase().startsWith("http://") && !imageUrl.toLowerCase().startsWith("https://")) {
                            String baseUrl = this.fragment.getCurrentUrl().replace("\\", "/");
                            int slashIndex = baseUrl.lastIndexOf("/");
                            if (slashIndex >= 0) {
                                baseUrl = baseUrl.substring(0, slashIndex + 1);
                            }
                            imageUrl = baseUrl + imageUrl;
                        }
                        Logger2.logDebug(this.fragment.logTag, imageUrl);
                        break;
                    }
                }
            }
            start = html.toLowerCase().indexOf("<img ");
        }
        // When no usable image is found, an empty string is passed on so the summary step still
        // runs.
        if (imageUrl == null) {
            imageUrl = "";
        }
        this.fragment.evaluateScript("(function() { return (document.getElementsByTagName('body')[0].innerText); })();", new ShareSummaryCallback(this, imageUrl));
    }
}
