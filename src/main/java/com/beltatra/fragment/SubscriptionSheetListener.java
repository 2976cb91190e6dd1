package com.beltatra.fragment;

import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.activity.UserPickerActivity;

final class SubscriptionSheetListener
        implements ActionSheet.ActionSheetListener
{

    SubscriptionSheetListener(TitleClickHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onDismiss()
    {
        // On dismiss, only the sheet reference is cleared.
        owner.fragment.actionSheet = null;
    }

    @Override
    public final void onOtherButtonClick(int index)
    {
        owner.fragment.actionSheet = null;
        // Index 0 opens the user picker. Any other index only closes the sheet.
        if(index == 0){
            UserPickerActivity.start(owner.fragment.getActivity(), WebViewBaseFragment.ACTIVITY_REQUEST_CODE_SEND_SUBSCRIPTION_TO, null, false, true, true, false, 1, 1, null);
        }

    }

    final TitleClickHandler owner;
}
