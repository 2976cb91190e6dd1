/*
 * Shows one user row in search results: an avatar, a name line, a second line and a selection
 * mark. setUser fills the name line, or a fixed device label for the device id, clears the second
 * line, and then puts the custom second-line text there if one is set. setKeyword then colours the
 * first match of the keyword in each line. setKeyword reads the text already in the two views, so
 * it must be called after setUser. setCustomSecondLineText only has an effect if it is called
 * before setUser.
 */
package com.beltatra.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.api.ContactManager;
import com.beltatra.message.User;

import vos.hs.R;

public class ListSearchResultUserItemView extends RelativeLayout {
    private User user;
    private String customSecondLineText;
    private String keyword;
    private boolean enabled = true;

    private CircleImageView icon;
    private TextView firstText;
    private TextView secondText;
    private ImageView selectedImage;
    /**
     * Starts false. setChoose compares against it, so the selection mark is only touched when this
     * flag changes.
     */
    public boolean chosen;

    public ListSearchResultUserItemView(Context context) {
        this(context, null);
    }

    public ListSearchResultUserItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListSearchResultUserItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_search_result_user_item_view, this, true);

        icon = (CircleImageView) findViewById(R.id.icon);
        firstText = (TextView) findViewById(R.id.firstText);
        secondText = (TextView) findViewById(R.id.secondText);
        selectedImage = (ImageView) findViewById(R.id.image_view_selected);
    }

    /**
     * Equal values are skipped, so a first call with false leaves the mark as the layout inflated
     * it.
     */
    public void setChoose(boolean chose) {
        if (this.chosen != chose) {
            this.chosen = chose;
            selectedImage.setVisibility(this.chosen ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Matching uses String.contains and indexOf, so it is case-sensitive and only the first match
     * in each line is coloured. Example: keyword "an" on "Anna Jan" colours indices 6 to 8, not
     * the "An" at 0. A null or empty keyword leaves both lines as they are.
     */
    public void setKeyword(String key){
        this.keyword=key;
        if(keyword!=null&&keyword.length()>0){
            if(firstText.getText().toString().contains(keyword)){
                int start=firstText.getText().toString().indexOf(keyword);
                // The builder starts from the plain string, which drops spans from an earlier
                // call, so only the current keyword stays coloured.
                SpannableStringBuilder style=new SpannableStringBuilder(firstText.getText().toString());
                style.setSpan(new ForegroundColorSpan(getResources().getColor(
                        R.color.tin_color)), start, start+keyword.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                firstText.setText(style);
            }
            if(secondText.getText().toString().contains(keyword)){
                int start=secondText.getText().toString().indexOf(keyword);
                // This is the same steps as for the first line, applied to whatever setUser or the
                // custom text left in the second line.
                SpannableStringBuilder style=new SpannableStringBuilder(secondText.getText().toString());
                style.setSpan(new ForegroundColorSpan(getResources().getColor(
                        R.color.tin_color)), start, start+keyword.length(),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                secondText.setText(style);
            }
        }
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // getDisplayName supplies the name for any id other than the device id.
        this.user = user;
        getContext().getApplicationContext();
        // The device id gets a localized fixed label in place of a user name.
        if (user.id == ContactManager.ID_DEVICE) {
            firstText.setText(getResources().getString(R.string.my_computer_device));
        }  else {
            firstText.setText(user.getDisplayName());
        }
        // The line is cleared first, so a reused row never keeps an earlier user's second line
        // when no custom text is set.
        secondText.setText("");
        icon.setUserImage(user);
        // Null and empty custom text both leave the second line blank.
        if (customSecondLineText != null && customSecondLineText.length() > 0) {
            secondText.setText(customSecondLineText);
        }
    }

    public String getCustomSecondLineText() {
        return customSecondLineText;
    }

    /**
     * This value is only read inside setUser, so the row only shows it after the next setUser
     * call.
     */
    public void setCustomSecondLineText(String customSecondLineText) {
        this.customSecondLineText = customSecondLineText;
    }
}
