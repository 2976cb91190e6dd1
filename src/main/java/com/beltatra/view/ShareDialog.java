/*
 * Shows the share menu for a page: the constructor lays the dialog out full-width without a title,
 * shows the page's host name or hides that line, and routes every button in BUTTONS to onClick.
 * onClick always dismisses first and then calls the shareListener method that matches the tapped
 * button, if a listener is set. The cancel button has no branch of its own, so it only closes the
 * dialog.
 */
package com.beltatra.view;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import vos.hs.R;

/**
 * The web page's share menu. Each button closes the dialog and calls one method of shareListener.
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    public interface ShareListener {
        void onReload();

        void onViewSource();

        void onShareFriend();

        void onShareMoments();

        void onShareWeChatSession();

        void onShareWeChatTimeline();

        void onShareWeChatFavorite();

        void onShareQq();
    }

    /**
     * May stay null; it is read on each tap, so it can be set any time after construction.
     */
    public ShareListener shareListener;

    /**
     * Every id here must exist in dialog_share, or the loop in the constructor fails on a null
     * view.
     */
    private static final int[] BUTTONS = {R.id.button_share_friend, R.id.button_share_moments, R.id.button_share_wx_session,
            R.id.button_share_wx_timeline, R.id.button_share_wx_favorite, R.id.button_share_qq, R.id.button_share_reload,
            R.id.button_share_view_source, R.id.button_share_cancel};

    public ShareDialog(Context context, String url) {
        super(context);
        // Has to come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_share);
        // Runs after setContentView so the content already exists: the width matches the screen
        // and the height wraps the buttons.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Tells where the page comes from, as its host name
        String host = url != null ? Uri.parse(url).getHost() : null;
        TextView urlText = (TextView) findViewById(R.id.text_share_url);
        // An empty host is hidden just like a missing one, so the line never reads as a source
        // with no name.
        if (host != null && host.length() > 0)
            urlText.setText(String.format(context.getString(R.string.share_page_from), host));
        else
            urlText.setVisibility(View.GONE);
        for (int id : BUTTONS)
            findViewById(id).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissing before the null check closes the menu even without a listener; it is also all
        // that the cancel button does.
        dismiss();
        if (shareListener == null)
            return;
        int id = v.getId();
        if (id == R.id.button_share_friend)
            shareListener.onShareFriend();
        else if (id == R.id.button_share_moments)
            shareListener.onShareMoments();
        else if (id == R.id.button_share_wx_session)
            shareListener.onShareWeChatSession();
        else if (id == R.id.button_share_wx_timeline)
            shareListener.onShareWeChatTimeline();
        else if (id == R.id.button_share_wx_favorite)
            shareListener.onShareWeChatFavorite();
        else if (id == R.id.button_share_qq)
            shareListener.onShareQq();
        else if (id == R.id.button_share_reload)
            shareListener.onReload();
        else if (id == R.id.button_share_view_source)
            shareListener.onViewSource();
    }
}
