package com.beltatra.fragment;

import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.view.ShareDialog;

import vos.hs.R;

final class TitleClickHandler implements PublicTitleFragment.OnTitleClickListener {
    final /* synthetic */ WebViewBaseFragment this$0;
    final WebViewBaseFragment fragment;

    TitleClickHandler(WebViewBaseFragment fragment) {
        this.this$0 = fragment;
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
        if (this.this$0.sourceApp != null) {
            this.this$0.actionSheet = ActionSheet.createBuilder(this.this$0.getActivity(), this.this$0.getActivity().getSupportFragmentManager()).setCancelButtonTitle(this.this$0.getString(R.string.string_cancel)).setOtherButtonTitles(new String[]{this.this$0.getString(R.string.string_send_subscription_to_friend)}).setCancelableOnTouchOutside(true).setListener(new SubscriptionSheetListener(this)).show();
            return;
        }
        ShareDialog shareDialog = new ShareDialog(this.this$0.getActivity(), this.this$0.getCurrentUrl());
        shareDialog.shareListener = new ShareMenuHandler(this);
        shareDialog.setCanceledOnTouchOutside(true);
        // Gravity 80 is Gravity.BOTTOM, so the dialog sits at the bottom edge of the screen.
        shareDialog.getWindow().setGravity(80);
        shareDialog.show();
    }

    @Override
    public final void onBackClick() {
        // Visibility 0 is View.VISIBLE. The window closes only when the web view is hidden or has
        // no history; otherwise this method does nothing.
        if (this.this$0.webView.getVisibility() != 0 || !this.this$0.goBackInHistory()) {
            // Result code 0 is RESULT_CANCELED, and the activity's own intent is passed back as
            // the data.
            this.this$0.getActivity().setResult(0, this.this$0.getActivity().getIntent());
            this.this$0.finishWindow();
        }
    }

    @Override
    public final void onCloseClick() {
        this.this$0.getActivity().setResult(0, this.this$0.getActivity().getIntent());
        this.this$0.finishWindow();
    }

    @Override
    public final void onActionClick() {
        this.this$0.reloadPage();
    }
}
