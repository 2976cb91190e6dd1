// Stand-in for Crosswalk's org.xwalk.core.XWalkView (browser engine, not served), over
// android.webkit.WebView: pages load in the WebView (JavaScript and DOM storage on, as in
// Crosswalk), and the WebView's callbacks reach the XWalkUIClient and XWalkResourceClient set on
// it. Methods that Crosswalk shares with WebView (evaluateJavascript, addJavascriptInterface,
// getUrl, getTitle, pauseTimers, resumeTimers) are the WebView's own.
package org.xwalk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {
    public static final int RELOAD_NORMAL = 0;
    public static final int RELOAD_IGNORING_CACHE = 1;

    // Request code of the file chooser, whose result comes back through onActivityResult.
    private static final int INPUT_FILE_REQUEST_CODE = 1;

    private XWalkUIClient uiClient;
    private XWalkResourceClient resourceClient;
    private final XWalkNavigationHistory navigationHistory;
    private ValueCallback<Uri[]> filePathCallback;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        uiClient = new XWalkUIClient(this);
        resourceClient = new XWalkResourceClient(this);
        navigationHistory = new XWalkNavigationHistory(this);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        super.setWebViewClient(new ResourceBridge());
        super.setWebChromeClient(new UIBridge());
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    /**
     * Loads url, or shows content as if it came from url when content is not null.
     */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "utf-8", url);
        }
    }

    public void reload(int mode) {
        if (mode == RELOAD_IGNORING_CACHE) {
            // Clears the cache of every WebView in the app and then reloads, where Crosswalk's
            // RELOAD_IGNORING_CACHE only bypasses the cache for this one reload.
            clearCache(true);
        }
        reload();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return navigationHistory;
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INPUT_FILE_REQUEST_CODE && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    private final class ResourceBridge extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            resourceClient.onLoadStarted(XWalkView.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            resourceClient.onLoadFinished(XWalkView.this, url);
        }

        // The main frame's load errors only, as in Crosswalk.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            resourceClient.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean proceed) {
                    if (proceed != null && proceed) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }
            }, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
        }
    }

    private final class UIBridge extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            resourceClient.onProgressChanged(XWalkView.this, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            uiClient.onReceivedTitle(XWalkView.this, title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return uiClient.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_ALERT,
                    url, message, "", new XWalkJavascriptResult(result));
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return uiClient.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_CONFIRM,
                    url, message, "", new XWalkJavascriptResult(result));
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // The prompt's result is wrapped like a plain JsResult, so a client can only confirm
            // it without text. Crosswalk's XWalkJavascriptResult also has confirmWithResult for
            // the typed answer, and cancel.
            return uiClient.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_PROMPT,
                    url, message, defaultValue, new XWalkJavascriptResult(result));
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return uiClient.onJavascriptModalDialog(XWalkView.this, XWalkUIClient.JavascriptMessageType.JAVASCRIPT_BEFOREUNLOAD,
                    url, message, "", new XWalkJavascriptResult(result));
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            uiClient.onFullscreenToggled(XWalkView.this, true);
        }

        @Override
        public void onHideCustomView() {
            uiClient.onFullscreenToggled(XWalkView.this, false);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (!(getContext() instanceof Activity)) {
                return false;
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            try {
                ((Activity) getContext()).startActivityForResult(params.createIntent(), INPUT_FILE_REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                filePathCallback = null;
                return false;
            }
            return true;
        }
    }
}
