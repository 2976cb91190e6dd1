/*
 * Handles a tap on the add-friend button of an ObjectInfoActivity. It checks the activity's
 * userInfo against the contact manager, then either hides the button or opens a web page through
 * XWalkLauncher.
 */
package com.beltatra.activity;

import android.view.View;

import com.beltatra.app.IMClientApplication;

import vos.hs.R;

final class AddFriendClickListener implements View.OnClickListener
{
    final ObjectInfoActivity activity;

    AddFriendClickListener(final ObjectInfoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        this.activity.getApplication();
        // With no user, or one who is already a friend, the button is just hidden.
        if (this.activity.userInfo == null || IMClientApplication.getContactManager().isContact(this.activity.userInfo)) {
            this.activity.addFriendButton.setVisibility(View.GONE);
            return;
        }
        // For anyone else, it opens the verify page with this user's open id appended, titled with
        // the add-friend string.
        XWalkLauncher.open(this.activity, null, "app://197/verify.html?openid=" + this.activity.userInfo.getOpenId(), "", this.activity.getString(R.string.add_user_as_friend), false);
    }
}
