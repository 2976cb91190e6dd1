/*
 * Stores the page's share info on the fragment, with title and summary cut to 50 characters, then
 * opens the moment editor with the stored title, image and URL.
 */
package com.beltatra.fragment;

import com.dalvinor.momentslibrary.moments.view_presenter.momentAdd.MomentAddActivity;

final class ShareToMomentsCallback
        implements WebViewBaseFragment.ShareInfoCallback
{

    ShareToMomentsCallback(ShareMenuHandler menu)
    {
        this.menu = menu;
    }

    @Override
    public final void onShareInfo(String title, String summary, String imageUrl, String url)
    {
        // Both title and summary must be non-null.
        menu.owner.fragment.shareTitle = title.length() <= 50 ? title : title.substring(0, 50);
        // The summary is stored but not passed to MomentAddActivity.
        menu.owner.fragment.shareSummary = summary.length() <= 50 ? summary : summary.substring(0, 50);
        menu.owner.fragment.shareImage = imageUrl;
        menu.owner.fragment.shareUrl = url;
        menu.owner.fragment.dismissWaitingDialog();
        MomentAddActivity.start(menu.owner.fragment.getActivity(), menu.owner.fragment.shareTitle, menu.owner.fragment.shareImage, menu.owner.fragment.shareUrl);
    }

    final ShareMenuHandler menu;
}
