/*
 * A Runnable bound to a WebViewBaseFragment whose run does nothing, whether posted or called
 * directly.
 */
package com.beltatra.fragment;

final class WebViewBaseFragment$5 implements Runnable {
    final /* synthetic */ WebViewBaseFragment this$0;

    WebViewBaseFragment$5(WebViewBaseFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
    }
}
