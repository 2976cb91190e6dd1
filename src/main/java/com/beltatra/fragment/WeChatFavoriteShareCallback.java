package com.beltatra.fragment;

final class WeChatFavoriteShareCallback
        implements WebViewBaseFragment.ShareInfoCallback
{

    WeChatFavoriteShareCallback(WebViewBaseFragment$16$2 menu)
    {
        this.menu = menu;
    }

    @Override
    public final void onShareInfo(String title, String summary, String imageUrl, String url)
    {
        // Scene 2 is passed to access$3400 along with the page's share info.
        WebViewBaseFragment$16$2.access$3400(menu, title, summary, imageUrl, url, 2);
    }

    final WebViewBaseFragment$16$2 menu;
}
