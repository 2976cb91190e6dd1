/*
 * Opens a chat from ObjectInfoActivity's send button: for the user when userInfo is set, otherwise
 * for the team, and with neither the tap does nothing.
 */
package com.beltatra.activity;

import android.view.View;

final class SendMessageClickListener implements View.OnClickListener
{
    final ObjectInfoActivity activity;

    SendMessageClickListener(final ObjectInfoActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        if (this.activity.userInfo != null) {
            ChatActivity.startForUser(this.activity, this.activity.userInfo);
        }
        else if (this.activity.teamInfo != null) {
            ChatActivity.startForTeam(this.activity, this.activity.teamInfo);
        }
    }
}
