/*
 * Applies face panel actions to the comment input. The action key presses the send button, delete
 * removes either a whole coloured span or one character, and an emoji is inserted at the cursor as
 * its text covered by a 20dp image.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;

import com.dalvinor.momentslibrary.moments.data.AssetImageLoader;
import com.dalvinor.momentslibrary.moments.model.Emoji;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;

final class FaceInputListener implements FaceKeyboardFragment.FaceKeyboardListener
{
	final CommentFragment commentFragment;
	FaceInputListener(CommentFragment commentFragment)
	{
		this.commentFragment = commentFragment;
	}
	@Override
	public final void onActionClick()
	{
		// Goes through the send button's click listener, so sending follows the same path as a
		// tap.
		commentFragment.sendButton.callOnClick();
	}
	@Override
	public final void onDeleteClick()
	{
		Editable text = commentFragment.editText.getEditableText();
		// Spans are checked from last to first, and the first ForegroundColorSpan that ends
		// exactly at the cursor is removed as a unit. For example, a span over 3..8 with the
		// cursor at 8 deletes those five characters.
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		boolean deleteOne = true;
		for(int i = spans.length - 1; i >= 0; i--)
		{
			int start = text.getSpanStart(spans[i]);
			int end = text.getSpanEnd(spans[i]);
			if(end == commentFragment.editText.getSelectionStart())
			{
				commentFragment.editText.getText().delete(start, end);
				deleteOne = false;
				break;
			}
		}
		// No span ended at the cursor, so a DEL key-down is fed to the EditText to delete one
		// character, as the hardware key would.
		if(deleteOne)
		{
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			commentFragment.editText.onKeyDown(KeyEvent.KEYCODE_DEL, event);
		}
	}
	@Override
	public final void onEmojiClick(Emoji emoji)
	{
		Bitmap bitmap = AssetImageLoader.getInstance(commentFragment.getActivity().getApplicationContext()).loadBitmap(emoji);
		int resize = DisplayUtils.dpToPx(commentFragment.getActivity().getBaseContext(), 20);
		bitmap = BitmapUtils.resize(bitmap, resize, resize);
		ImageSpan imageSpan = new ImageSpan(commentFragment.getActivity().getBaseContext(), bitmap);

		// The emoji's text stays in the Editable, so getText returns the text form while the span
		// draws the image.
		SpannableString spString = new SpannableString(emoji.text);
		spString.setSpan(imageSpan, 0, spString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		int start = commentFragment.editText.getSelectionStart();
		// The cursor is clamped to 0..length. For example, a selection of -1 gives 0, and on empty
		// text start is always 0.
		if(start < 0) start = 0;
		if(commentFragment.editText.getText().length() > 0)
		{
			if(start > commentFragment.editText.getText().length())
				start = commentFragment.editText.getText().length();
		}
		else
			start = 0;

		commentFragment.editText.getText().insert(start, spString);
		// A failure while placing the cursor after the inserted text is ignored, because the emoji
		// is already inserted.
		try
		{
			commentFragment.editText.setSelection(start + spString.length());
		}
		catch(Exception e)
		{}
	}
}
