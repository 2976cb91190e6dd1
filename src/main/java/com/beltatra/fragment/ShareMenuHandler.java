package com.beltatra.fragment;

import com.beltatra.utils.Logger2;
import com.beltatra.view.ShareDialog;

/**
 * Handles the share dialog's menu choices. Every entry except reload and view-source shows the
 * waiting dialog before starting the asynchronous lookup.
 */
final class ShareMenuHandler implements ShareDialog.ShareListener {
    final /* synthetic */ TitleClickHandler this$1;
    final TitleClickHandler owner;

    ShareMenuHandler(TitleClickHandler owner) {
        this.this$1= owner;
        this.owner = owner;
    }

    // Logs the collected share info and starts the background share task
    static void shareToWeChat(ShareMenuHandler listener, String title, String summary, String imageUrl, String link, int shareType) {
        Logger2.logDebug(listener.this$1.this$0.logTag, String.format("title:%s\nsummary:%s\nimage:%s\nlink:%s", title, summary, imageUrl, link));
        // A new task object is created for every share request.
        new WeChatShareTask(listener, imageUrl, link, title, summary, shareType).execute(new Void[0]);
    }

    @Override
    public final void onReload() {
        this.this$1.this$0.resetWebView();
    }

    @Override
    public final void onViewSource() {
        this.this$1.this$0.showWaitingDialog();
        // innerHTML leaves out the root element's own tag, so the script wraps the result in
        // <html> tags again.
        this.this$1.this$0.evaluateScript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", new ViewSourceCallback(this));
    }

    @Override
    public final void onShareFriend() {
        this.this$1.this$0.showWaitingDialog();
        // Each share entry passes its own callback to shareToChannel.
        this.this$1.this$0.shareToChannel(new ShareToFriendCallback(this));
    }

    @Override
    public final void onShareMoments() {
        this.this$1.this$0.showWaitingDialog();
        this.this$1.this$0.shareToChannel(new ShareToMomentsCallback(this));
    }

    @Override
    public final void onShareWeChatSession() {
        this.this$1.this$0.showWaitingDialog();
        this.this$1.this$0.shareToChannel(new WeChatSessionShareCallback(this));
    }

    @Override
    public final void onShareWeChatTimeline() {
        this.this$1.this$0.showWaitingDialog();
        this.this$1.this$0.shareToChannel(new WeChatTimelineShareCallback(this));
    }

    @Override
    public final void onShareWeChatFavorite() {
        this.this$1.this$0.showWaitingDialog();
        this.this$1.this$0.shareToChannel(new WeChatFavoriteShareCallback(this));
    }

    @Override
    public final void onShareQq() {
        this.this$1.this$0.showWaitingDialog();
        // Sharing to QQ also goes through shareToChannel, so it waits on the same page lookup as
        // the other share entries.
        this.this$1.this$0.shareToChannel(new QqShareCallback(this));
    }
}
