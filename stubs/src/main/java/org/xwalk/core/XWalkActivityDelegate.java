// Stand-in for Crosswalk's org.xwalk.core.XWalkActivityDelegate (browser engine, not served). The
// engine here is the system WebView, which needs no runtime download, so the first onResume
// reports the engine ready by running the complete command on the main thread; the cancel command
// never runs.
package org.xwalk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class XWalkActivityDelegate {
    private final Runnable cancelCommand;
    private final Runnable completeCommand;
    private boolean initialized;

    public XWalkActivityDelegate(Activity activity, Runnable cancelCommand, Runnable completeCommand) {
        this.cancelCommand = cancelCommand;
        this.completeCommand = completeCommand;
    }

    public void onResume() {
        if (initialized) {
            return;
        }
        initialized = true;
        new Handler(Looper.getMainLooper()).post(completeCommand);
    }
}
