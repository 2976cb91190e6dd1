package com.beltatra.fragment;

import com.baoyz.actionsheet.ActionSheet;
import com.beltatra.activity.UserPickerActivity;

final class SubscriptionSheetListener
        implements ActionSheet.a_2
{

    SubscriptionSheetListener(TitleClickHandler owner)
    {
        this.owner = owner;
    }

    @Override
    public final void a()
    {
        // With no index given, only the sheet reference is cleared.
        owner.fragment.actionSheet = null;
    }

    @Override
    public final void a(int index)
    {
        owner.fragment.actionSheet = null;
        // Index 0 opens the user picker with request code 1007. Any other index only closes the
        // sheet.
        if(index == 0){
            UserPickerActivity.start(owner.fragment.getActivity(), 1007, null, false, true, true, false, 1, 1, null);
        }

    }

    final TitleClickHandler owner;
}
