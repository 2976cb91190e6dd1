// Stand-in for Crosswalk's org.xwalk.core.XWalkUIClient (browser engine, not served): what an
// XWalkView tells about its page's title, its JavaScript dialogs and full screen.
package org.xwalk.core;

public class XWalkUIClient {
    public enum JavascriptMessageType {
        JAVASCRIPT_ALERT,
        JAVASCRIPT_CONFIRM,
        JAVASCRIPT_PROMPT,
        JAVASCRIPT_BEFOREUNLOAD
    }

    public XWalkUIClient(XWalkView view) {
    }

    public void onReceivedTitle(XWalkView view, String title) {
    }

    /**
     * Returns true when the dialog was handled and result will be answered; false lets the view
     * show its own dialog.
     */
    public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url,
            String message, String defaultValue, XWalkJavascriptResult result) {
        return false;
    }

    public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
    }
}
