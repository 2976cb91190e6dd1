package com.beltatra.fragment;

final class WeChatTimelineShareCallback
        implements WebViewBaseFragment.ShareInfoCallback
{

    WeChatTimelineShareCallback(ShareMenuHandler menu)
    {
        this.menu = menu;
    }

    @Override
    public final void onShareInfo(String title, String summary, String imageUrl, String url)
    {
        // Scene 1 is passed to shareToWeChat along with the page's share info.
        ShareMenuHandler.shareToWeChat(menu, title, summary, imageUrl, url, 1);
    }

    final ShareMenuHandler menu;
}
