/*
 * Stores the page's share info on the fragment, with title and summary cut to 50 characters, then
 * opens the user picker under ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO.
 */
package com.beltatra.fragment;

import com.beltatra.activity.UserPickerActivity;

final class ShareToFriendCallback
        implements WebViewBaseFragment.ShareInfoCallback
{

    ShareToFriendCallback(ShareMenuHandler menu)
    {
        this.menu = menu;
    }

    @Override
    public final void onShareInfo(String title, String summary, String imageUrl, String url)
    {
        // Neither title nor summary may be null here. A 120-character title is stored as its first
        // 50 characters.
        menu.owner.fragment.shareTitle = title.length() <= 50 ? title : title.substring(0, 50);
        menu.owner.fragment.shareSummary = summary.length() <= 50 ? summary : summary.substring(0, 50);
        menu.owner.fragment.shareImage = imageUrl;
        menu.owner.fragment.shareUrl = url;
        // The share fields are set on the fragment before the picker opens.
        menu.owner.fragment.dismissWaitingDialog();
        UserPickerActivity.start(menu.owner.fragment.getActivity(), WebViewBaseFragment.ACTIVITY_REQUEST_CODE_SEND_MESSAGE_TO, null, false, true, true, false, 1, 1, null);
    }

    final ShareMenuHandler menu;
}
