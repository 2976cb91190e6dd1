/*
 * Builds a fixed file icon beside a column holding the name and size texts, all in code.
 * setMessage rewrites only those two texts from the message's file info, so the same view can be
 * bound to one file message after another.
 */
package com.beltatra.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.message.Message2;
import com.beltatra.utils.DisplayUtils;
import com.beltatra.utils.FileUtils;

import vos.hs.R;

/**
 * File message content: a file icon, the file name, its size and whether a local copy exists.
 */
public class ListChatFileView extends LinearLayout {
    private final TextView nameText;
    private final TextView sizeText;

    public ListChatFileView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = DisplayUtils.dpToPx(context, 8);
        setPadding(padding, padding, padding, padding);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.chat_file);
        addView(icon, new LayoutParams(DisplayUtils.dpToPx(context, 40), DisplayUtils.dpToPx(context, 40)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, 0, 0);
        nameText = new TextView(context);
        // A single line with a maximum width keeps a long name from widening the row. The name
        // stays on one line and is cut off at that width.
        nameText.setMaxWidth(DisplayUtils.dpToPx(context, 160));
        nameText.setSingleLine(true);
        nameText.setTextColor(getResources().getColor(R.color.chat_receiver_text_color));
        sizeText = new TextView(context);
        sizeText.setTextColor(getResources().getColor(R.color.chat_hint_text_color));
        texts.addView(nameText);
        texts.addView(sizeText);
        addView(texts);
    }

    public void setMessage(Message2 message) {
        Message2.FileInfo info = message.getFileInfo();
        nameText.setText(info.name);
        // The state label depends only on isFileDownloadable, not on the file's name or size.
        String state = message.isFileDownloadable() ? getContext().getString(R.string.chat_file_downloaded)
                : getContext().getString(R.string.chat_file_not_downloaded);
        // Size and state share one line, with the formatted size first and then the state label,
        // separated by two spaces.
        sizeText.setText(FileUtils.formatSize(info.size) + "  " + state);
    }
}
