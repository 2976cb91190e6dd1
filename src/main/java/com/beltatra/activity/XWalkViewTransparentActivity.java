/*
 * Transparent web view activity that loads a fixed page with the view fully invisible and reveals
 * it after a three-second delay.
 */
package com.beltatra.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltatra.utils.DelayedTrigger;

import vos.hs.R;

public class XWalkViewTransparentActivity extends WebViewBaseActivity {

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.activity_transparent_xwalk_view);

        final WebView webView = (WebView) findViewById(R.id.webView);

        // A zero color and zero background alpha let the activity behind show through.
        webView.setBackgroundColor(0);
        if (webView.getBackground() != null) {
            webView.getBackground().setAlpha(0);
        }
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this view.
                return false;  // let the WebView load the URL itself
            }

        });


        webView.setAlpha(0);
        webView.loadUrl("http://www.baidu.com");


        // Reveals the view after 3000 ms whether or not the page has finished loading.
        new DelayedTrigger() {
            @Override
            protected void onTimeout() {
                webView.setAlpha(1);
            }
        }.scheduleTimeout(3000);

    }


}
