package com.beltatra.view;

import android.content.Context;
import android.widget.TextView;

import vos.hs.R;

/**
 * A list row that reads as a button: centred text on a pressable background.
 */
public class ListButton extends TextView {

    public ListButton(Context context) {
        super(context);
        setBackgroundResource(R.drawable.list_button_background);
        setClickable(false);
    }
}
