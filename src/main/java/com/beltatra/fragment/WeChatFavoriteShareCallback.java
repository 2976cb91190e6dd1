package com.beltatra.fragment;

final class WeChatFavoriteShareCallback
        implements WebViewBaseFragment.ShareInfoCallback
{

    WeChatFavoriteShareCallback(ShareMenuHandler menu)
    {
        this.menu = menu;
    }

    @Override
    public final void onShareInfo(String title, String summary, String imageUrl, String url)
    {
        // Scene 2 is passed to shareToWeChat along with the page's share info.
        ShareMenuHandler.shareToWeChat(menu, title, summary, imageUrl, url, 2);
    }

    final ShareMenuHandler menu;
}
