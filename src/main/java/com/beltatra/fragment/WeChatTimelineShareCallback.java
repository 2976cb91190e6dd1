package com.beltatra.fragment;

final class WeChatTimelineShareCallback
        implements WebViewBaseFragment.ShareInfoCallback
{

    WeChatTimelineShareCallback(WebViewBaseFragment$16$2 menu)
    {
        this.menu = menu;
    }

    @Override
    public final void onShareInfo(String title, String summary, String imageUrl, String url)
    {
        // Scene 1 is passed to access$3400 along with the page's share info.
        WebViewBaseFragment$16$2.access$3400(menu, title, summary, imageUrl, url, 1);
    }

    final WebViewBaseFragment$16$2 menu;
}
