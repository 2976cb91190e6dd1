// Stand-in for Crosswalk's org.xwalk.core.XWalkNavigationHistory (browser engine, not served): the
// back and forward list of an XWalkView, over the WebView's own history.
package org.xwalk.core;

public class XWalkNavigationHistory {
    public enum Direction {
        BACKWARD,
        FORWARD
    }

    private final XWalkView view;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    public boolean canGoBack() {
        return view.canGoBack();
    }

    public void navigate(Direction direction, int steps) {
        view.goBackOrForward(direction == Direction.BACKWARD ? -steps : steps);
    }
}
