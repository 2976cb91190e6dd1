/*
 * Dialog listener whose onClick does nothing, so the button just closes the dialog; it holds a
 * reference to its fragment.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import android.content.DialogInterface;

final class NoOpOnClickListener implements DialogInterface.OnClickListener {

    final MomentAddFragment fragment;

    NoOpOnClickListener(MomentAddFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
