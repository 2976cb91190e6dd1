// Stand-in for Crosswalk's org.xwalk.core.XWalkJavascriptResult (browser engine, not served): the
// answer to a page's alert, confirm or prompt, handed on to the WebView's JsResult.
package org.xwalk.core;

import android.webkit.JsResult;

public class XWalkJavascriptResult {
    private final JsResult result;

    XWalkJavascriptResult(JsResult result) {
        this.result = result;
    }

    public void confirm() {
        result.confirm();
    }
}
