/*
 * Concrete web view screen whose only job is to supply its layout.
 */
package com.beltatra.activity;

import vos.hs.R;

/**
 * 打开WebView
 */
public class WebViewActivity extends WebViewBaseActivity {

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.activity_web_view);
    }
}
