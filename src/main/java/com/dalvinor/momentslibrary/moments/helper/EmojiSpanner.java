/*
 * Shows bracketed emoji names such as "[name]" as inline bitmap images, both when a picker inserts
 * one into an edit field and when stored text is displayed. Bitmaps and the name-to-emoji map come
 * from AssetImageLoader, and each bitmap is scaled to a square target in dp. Display text goes
 * through BlankLineCollapser first. Each recognised name is then covered by an ImageSpan, and its
 * characters stay in the string.
 */
package com.dalvinor.momentslibrary.moments.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalvinor.momentslibrary.moments.data.AssetImageLoader;
import com.dalvinor.momentslibrary.moments.model.Emoji;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.DisplayUtils;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EmojiSpanner {
    /**
     * Process-wide cache of editor bitmaps keyed by emoji text. Only insertEmoji fills it, and
     * entries are never evicted.
     */
    private static HashMap<String, Bitmap> emojiCache = new HashMap<>(100);

    public static void insertEmoji(Context context, EditText editText, Emoji emoji) {
        Bitmap bitmap;
        if (emojiCache.containsKey(emoji.text)) {
            bitmap = emojiCache.get(emoji.text);
        } else {
            bitmap = AssetImageLoader.getInstance(context).loadBitmap(emoji);
            // Scaled to an 18dp square target before caching, so later hits skip both loading and
            // scaling.
            int size = DisplayUtils.dpToPx(context, 18.0f);
            bitmap = BitmapUtils.scaleBitmap(bitmap, size, size);
            emojiCache.put(emoji.text, bitmap);
        }
        ImageSpan imageSpan = new ImageSpan(context, bitmap);
        SpannableString spannableString = new SpannableString(emoji.text);
        spannableString.setSpan(imageSpan, 0, spannableString.length(), 33);
        // Clamps the caret into [0, length]. A negative start or an empty field inserts at 0.
        int selectionStart = editText.getSelectionStart();
        if (selectionStart < 0) {
            selectionStart = 0;
        }
        if (editText.getText().length() > 0) {
            if (selectionStart > editText.getText().length()) {
                selectionStart = editText.getText().length();
            }
        } else {
            selectionStart = 0;
        }
        editText.getText().insert(selectionStart, spannableString);
        // Moves the caret past the inserted text, so consecutive picks appear in order.
        editText.setSelection(selectionStart + spannableString.length());
    }

    public static void backspace(EditText editText) {
        // Sends a key-down event with code 67 straight to the field's onKeyDown, leaving the edit
        // to the field's own key handling. No key-up event follows.
        editText.onKeyDown(67, new KeyEvent(0, 67));
    }

    public static SpannableString buildSpannable(Context context, String str, boolean isList) {
        return applyEmojiSpans(context, new SpannableString(BlankLineCollapser.collapseBlankLines(str)), isList);
    }

    public static SpannableString applyEmojiSpans(Context context, SpannableString spannableString, boolean isList) {
        int spanEnd = 0;
        // Matches each bracketed run with at least one character inside, e.g. "[ok]" in "a[ok]b".
        Pattern pattern = Pattern.compile("\\[[^\\]]+\\]", 2);
        try {
            // After each span a new matcher is started; matches before the last span end are skipped.
            while (true) {
                Matcher matcher = pattern.matcher(spannableString);
                while (true) {
                    int size;
                    if (!matcher.find()) {
                        return spannableString;
                    }
                    Emoji emoji;
                    String group = matcher.group();
                    // Only matches that start at or after the last span's end count, so a
                    // restarted matcher does not span earlier names again.
                    if (matcher.start() >= spanEnd) {
                        AssetImageLoader instance = AssetImageLoader.getInstance(context);
                        emoji = instance.imagesByName.containsKey(group) ? instance.imagesByName.get(group) : null;
                        if (emoji != null) {
                            // List display uses 18dp images and other display uses 16dp.
                            if (isList) {
                                size = 18;
                            } else {
                                size = 16;
                            }
                            size = DisplayUtils.dpToPx(context, (float) size);
                            ImageSpan imageSpan = new ImageSpan(context, BitmapUtils.scaleBitmap(AssetImageLoader.getInstance(context).loadBitmap(emoji), size, size));
                            // Example: in "a[x]b[y]" with both names known, "[x]" sets spanEnd to
                            // 4. Text remains, so the matcher restarts and skips "[x]". "[y]" then
                            // ends at 8, the full length, and the method returns.
                            spanEnd = matcher.start() + group.length();
                            spannableString.setSpan(imageSpan, matcher.start(), spanEnd, 17);
                            if (spanEnd < spannableString.length()) {
                                break;
                            }
                            return spannableString;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception returns the string with whatever spans were set before it.
            return spannableString;
        }
    }
}
