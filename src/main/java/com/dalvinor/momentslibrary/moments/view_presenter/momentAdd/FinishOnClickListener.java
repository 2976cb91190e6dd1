/*
 * Dialog listener that finishes the activity hosting the given fragment when clicked, whatever
 * button or item was chosen.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    final MomentAddFragment fragment;

    FinishOnClickListener(MomentAddFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.getActivity().finish();
    }
}
