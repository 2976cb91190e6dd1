/*
 * Carries out the actions chosen in the share dialog that the title bar opens. Reload and view
 * source act directly on the web view. Each share entry shows the waiting dialog and passes a
 * callback for its channel to shareToChannel, which gathers the title, summary, image and link.
 * shareToWeChat is the common step that turns the gathered info into a background WeChatShareTask.
 */
package com.beltatra.fragment;

import com.beltatra.utils.Logger2;
import com.beltatra.view.ShareDialog;

final class ShareMenuHandler implements ShareDialog.ShareListener {
    final TitleClickHandler owner;

    ShareMenuHandler(TitleClickHandler owner) {
        this.owner = owner;
    }

    // Logs the collected share info and starts the background share task
    static void shareToWeChat(ShareMenuHandler listener, String title, String summary, String imageUrl, String link, int shareType) {
        Logger2.logDebug(listener.owner.fragment.logTag, String.format("title:%s\nsummary:%s\nimage:%s\nlink:%s", title, summary, imageUrl, link));
        // The task takes no execute arguments, so all of its inputs, including shareType, travel
        // through the constructor.
        new WeChatShareTask(listener, imageUrl, link, title, summary, shareType).execute(new Void[0]);
    }

    @Override
    public final void onReload() {
        this.owner.fragment.resetWebView();
    }

    @Override
    public final void onViewSource() {
        this.owner.fragment.showWaitingDialog();
        // innerHTML leaves out the root element, so the script wraps the result in html tags again
        // before ViewSourceCallback receives it.
        this.owner.fragment.evaluateScript("(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();", new ViewSourceCallback(this));
    }

    @Override
    public final void onShareFriend() {
        this.owner.fragment.showWaitingDialog();
        // The share entries differ only in the callback class they pass.
        this.owner.fragment.shareToChannel(new ShareToFriendCallback(this));
    }

    @Override
    public final void onShareMoments() {
        this.owner.fragment.showWaitingDialog();
        this.owner.fragment.shareToChannel(new ShareToMomentsCallback(this));
    }

    @Override
    public final void onShareWeChatSession() {
        this.owner.fragment.showWaitingDialog();
        this.owner.fragment.shareToChannel(new WeChatSessionShareCallback(this));
    }

    @Override
    public final void onShareWeChatTimeline() {
        this.owner.fragment.showWaitingDialog();
        this.owner.fragment.shareToChannel(new WeChatTimelineShareCallback(this));
    }

    @Override
    public final void onShareWeChatFavorite() {
        this.owner.fragment.showWaitingDialog();
        this.owner.fragment.shareToChannel(new WeChatFavoriteShareCallback(this));
    }

    @Override
    public final void onShareQq() {
        this.owner.fragment.showWaitingDialog();
        // Sharing to QQ also goes through shareToChannel, so it waits on the same page lookup as
        // the other share entries.
        this.owner.fragment.shareToChannel(new QqShareCallback(this));
    }
}
