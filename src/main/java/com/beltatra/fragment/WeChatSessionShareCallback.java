package com.beltatra.fragment;

final class WeChatSessionShareCallback
        implements WebViewBaseFragment.ShareInfoCallback
{

    WeChatSessionShareCallback(ShareMenuHandler menu)
    {
        this.menu = menu;
    }

    @Override
    public final void onShareInfo(String title, String summary, String imageUrl, String url)
    {
        // Scene 0 is passed to shareToWeChat along with the page's share info.
        ShareMenuHandler.shareToWeChat(menu, title, summary, imageUrl, url, 0);
    }

    final ShareMenuHandler menu;
}
