/*
 * Edits one value for a caller that waits for the result. open and start (for an activity, with a
 * request code and length limit) and the fragment form of open (request code chosen by type, no
 * limit) all build the same intent through buildIntent. onCreate reads those extras back and shows
 * either the single text field or the password block. Only save, run from the title action, calls
 * setResult. The title back button and the hardware back key both go through closeWithAnimation
 * without a result, so the caller sees a cancel.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatra.fragment.PublicTitleFragment;

import vos.hs.R;

/**
 * Edits one value: a text (name, remark) or the password. The title action saves and returns
 * RESULT_OK with "resultValue"; the password form also returns "resultOldPass" and
 * "resultNewPass" once the new password was typed twice alike.
 */
public class ChangeInformationActivity extends BaseFragmentActivity {

    /**
     * Only the ordinal travels in the intent (buildIntent writes it, onCreate indexes values()
     * with it), so reordering these constants changes how a started intent is read.
     */
    public enum InputType {
        TEXT_INPUT, PASSWORD_INPUT
    }

    /**
     * Result keys. In password mode RESULT_VALUE holds the new password too; in text mode it is
     * the only one set.
     */
    public static final String RESULT_VALUE = "resultValue";
    public static final String RESULT_OLD_PASS = "resultOldPass";
    public static final String RESULT_NEW_PASS = "resultNewPass";
    /**
     * Request codes of the fragment form: MineFragment's password and information codes.
     */
    public static final int REQUEST_CODE_CHANGE_PASSWORD = 203;
    public static final int REQUEST_CODE_CHANGE_INFORMATION = 204;

    /**
     * Private extras, written only by buildIntent and read only in onCreate.
     */
    private static final String EXTRA_TYPE = "inputType";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_HINT = "hint";
    private static final String EXTRA_VALUE = "value";
    private static final String EXTRA_MAX_LENGTH = "maxLength";

    private InputType inputType;
    private EditText valueText;
    private EditText oldPasswordText;
    private EditText newPasswordText;
    private EditText confirmPasswordText;

    /**
     * A maxLength of 0 or below means no limit, because onCreate installs the length filter only
     * for positive values.
     */
    private static Intent buildIntent(Activity activity, InputType type, String title, String hint, String value,
                                      int maxLength) {
        Intent intent = new Intent(activity, ChangeInformationActivity.class);
        // Stored as an ordinal and decoded with InputType.values() in onCreate.
        intent.putExtra(EXTRA_TYPE, type.ordinal());
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_HINT, hint);
        intent.putExtra(EXTRA_VALUE, value);
        intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
        return intent;
    }

    /**
     * The caller's requestCode comes back with the result. The slide-in transition here is
     * reversed by closeWithAnimation.
     */
    public static void open(Activity activity, InputType type, String title, String hint, String value,
                            int maxLength, int requestCode) {
        activity.startActivityForResult(buildIntent(activity, type, title, hint, value, maxLength), requestCode);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Same as open, under another name.
     */
    public static void start(Activity activity, InputType type, String title, String hint, String value,
                             int maxLength, int requestCode) {
        open(activity, type, title, hint, value, maxLength, requestCode);
    }

    /**
     * From a fragment, without a length limit; the result comes back under
     * REQUEST_CODE_CHANGE_PASSWORD or REQUEST_CODE_CHANGE_INFORMATION.
     */
    public static void open(Fragment fragment, InputType type, String title, String hint, String value) {
        // The fragment must be attached, because getActivity() supplies both the intent's context
        // and the transition.
        fragment.startActivityForResult(buildIntent(fragment.getActivity(), type, title, hint, value, 0),
                type == InputType.PASSWORD_INPUT ? REQUEST_CODE_CHANGE_PASSWORD : REQUEST_CODE_CHANGE_INFORMATION);
        fragment.getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_information);
        Intent intent = getIntent();
        // A missing type extra reads as 0, which is TEXT_INPUT.
        inputType = InputType.values()[intent.getIntExtra(EXTRA_TYPE, 0)];

        PublicTitleFragment titleFragment = (PublicTitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title);
        titleFragment.setProgressVisible(false);
        titleFragment.setActionVisible(true);
        titleFragment.setActionText(getString(R.string.button_save));
        titleFragment.setTitle(intent.getStringExtra(EXTRA_TITLE));
        // titleListener is a field initializer, so it already exists when onCreate runs.
        titleFragment.clickListener = titleListener;

        valueText = (EditText) findViewById(R.id.edit_text_value);
        oldPasswordText = (EditText) findViewById(R.id.edit_text_old_password);
        newPasswordText = (EditText) findViewById(R.id.edit_text_new_password);
        confirmPasswordText = (EditText) findViewById(R.id.edit_text_confirm_password);
        TextView hintText = (TextView) findViewById(R.id.text_hint);

        String hint = intent.getStringExtra(EXTRA_HINT);
        hintText.setText(hint);
        // The hint line is hidden when the hint is null or empty.
        hintText.setVisibility(hint != null && hint.length() > 0 ? View.VISIBLE : View.GONE);

        if (inputType == InputType.PASSWORD_INPUT) {
            valueText.setVisibility(View.GONE);
            findViewById(R.id.layout_password).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_password).setVisibility(View.GONE);
            valueText.setVisibility(View.VISIBLE);
            int maxLength = intent.getIntExtra(EXTRA_MAX_LENGTH, 0);
            // The filter is set before setText, so a preset value longer than the limit is cut as
            // well: with limit 20, a 25-character name shows its first 20 characters.
            if (maxLength > 0)
                valueText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            String value = intent.getStringExtra(EXTRA_VALUE);
            valueText.setText(value == null ? "" : value);
            // Places the cursor after the preset text, so typing continues at the end.
            valueText.setSelection(valueText.getText().length());
        }
    }

    private void save() {
        Intent data = new Intent();
        if (inputType == InputType.PASSWORD_INPUT) {
            String oldPass = oldPasswordText.getText().toString();
            String newPass = newPasswordText.getText().toString();
            // Both the old and the new password are required; the confirmation is checked only
            // after this.
            if (oldPass.length() == 0 || newPass.length() == 0) {
                Toast.makeText(this, getString(R.string.password_can_not_be_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            // A confirmation that differs from the new password by even one character (abc1
            // against abc2) shows a toast and keeps the screen open with nothing returned.
            if (!newPass.equals(confirmPasswordText.getText().toString())) {
                Toast.makeText(this, getString(R.string.password_not_match), Toast.LENGTH_SHORT).show();
                return;
            }
            data.putExtra(RESULT_OLD_PASS, oldPass);
            data.putExtra(RESULT_NEW_PASS, newPass);
            // Callers that read only RESULT_VALUE still get the new password.
            data.putExtra(RESULT_VALUE, newPass);
        } else {
            // Trimmed but not checked, so an empty text is returned as an empty string.
            data.putExtra(RESULT_VALUE, valueText.getText().toString().trim());
        }
        setResult(RESULT_OK, data);
        closeWithAnimation();
    }

    /**
     * Finishes first, then swaps in the reverse slide, so every exit path looks the same.
     */
    private void closeWithAnimation() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Back leaves without a result; the action button runs save.
     */
    private PublicTitleFragment.OnTitleClickListener titleListener = new PublicTitleFragment.OnTitleClickListener() {
        @Override
        public void onBackClick() {
            closeWithAnimation();
        }

        @Override
        public void onActionClick() {
            save();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it uses the same reverse animation as the title's back
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithAnimation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * This screen listens to no broadcasts, so the three base hooks stay empty.
     */
    @Override
    protected void configureFilter(IntentFilter filter) {
    }

    @Override
    protected void onIntentReceived(Intent intent) {
    }

    @Override
    protected void onDelayedAction() {
    }
}
