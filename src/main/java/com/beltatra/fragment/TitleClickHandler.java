package com.beltatra.fragment;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.view.ShareDialog;

import vos.hs.R;

final class TitleClickHandler implements PublicTitleFragment.OnTitleClickListener {
    final WebViewBaseFragment fragment;

    TitleClickHandler(WebViewBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSlidingMenuClick() {
    }

    @Override
    public final void onSearchClick() {
    }

    @Override
    public final void onMoreClick() {
        // Pages opened from a source app get a one-item action sheet instead of the full share
        // dialog.
        if (this.fragment.sourceApp != null) {
            this.fragment.actionSheet = ActionSheet.createBuilder(this.fragment.getActivity(), this.fragment.getActivity().getSupportFragmentManager()).setCancelButtonTitle(this.fragment.getString(R.string.string_cancel)).setOtherButtonTitles(new String[]{this.fragment.getString(R.string.string_send_subscription_to_friend)}).setCancelableOnTouchOutside(true).setListener(new SubscriptionSheetListener(this)).show();
            return;
        }
        ShareDialog shareDialog = new ShareDialog(this.fragment.getActivity(), this.fragment.getCurrentUrl());
        shareDialog.shareListener = new ShareMenuHandler(this);
        shareDialog.setCanceledOnTouchOutside(true);
        // The dialog sits at the bottom edge of the screen.
        shareDialog.getWindow().setGravity(Gravity.BOTTOM);
        shareDialog.show();
    }

    @Override
    public final void onBackClick() {
        // The window closes only when the web view is hidden or has no history to go back to;
        // otherwise goBackInHistory has gone back one page.
        if (this.fragment.webView.getVisibility() != View.VISIBLE || !this.fragment.goBackInHistory()) {
            // The activity's own intent is passed back as the data.
            this.fragment.getActivity().setResult(Activity.RESULT_CANCELED, this.fragment.getActivity().getIntent());
            this.fragment.finishWindow();
        }
    }

    @Override
    public final void onCloseClick() {
        this.fragment.getActivity().setResult(Activity.RESULT_CANCELED, this.fragment.getActivity().getIntent());
        this.fragment.finishWindow();
    }

    @Override
    public final void onActionClick() {
        this.fragment.reloadPage();
    }
}
