/*
 * The list is backed by the TextSize enum values, and each row compares its size with the stored
 * setting to mark the current one. A tap writes the size into AppSettings and saves it, then
 * resizes the preview and redraws so the mark moves. The back key and the title's back both close
 * through closeWithAnimation.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatra.api.AppSettings;
import com.beltatra.app.IMClientApplication;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.view.ListSimpleItem;

import vos.hs.R;

/**
 * Chat text size: one row per size, the current one marked; a tap stores the size at once and
 * shows it in the preview line.
 */
public class TextSizeSetActivity extends BaseFragmentActivity {
    private TextView previewText;
    private ArrayAdapter<AppSettings.TextSize> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_size_set);

        PublicTitleFragment titleFragment = (PublicTitleFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_title);
        titleFragment.setProgressVisible(false);
        titleFragment.setActionVisible(false);
        titleFragment.setTitle(getString(R.string.change_text_size));
        titleFragment.clickListener = titleListener;

        previewText = (TextView) findViewById(R.id.text_preview);
        ListView listView = (ListView) findViewById(R.id.list_view_text_sizes);
        // Resource id 0 is passed because getView is overridden and never inflates from a
        // resource.
        adapter = new ArrayAdapter<AppSettings.TextSize>(this, 0, AppSettings.TextSize.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ListSimpleItem item = convertView instanceof ListSimpleItem ? (ListSimpleItem) convertView
                        : new ListSimpleItem(TextSizeSetActivity.this);
                AppSettings.TextSize size = getItem(position);
                item.setIconVisible(false);
                item.setText(size.toString(TextSizeSetActivity.this));
                // Rows that are not selected get an empty string, so a reused row loses any old
                // mark.
                item.setTextRight(size == IMClientApplication.getAppSettings().textSize ? "\u2713" : "");
                return item;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppSettings settings = IMClientApplication.getAppSettings();
                // The setting is assigned before the preview and the redraw, because both read the
                // size from AppSettings rather than from the tapped item.
                settings.textSize = adapter.getItem(position);
                settings.save();
                refreshPreview();
                adapter.notifyDataSetChanged();
            }
        });
        // The preview starts at the stored size.
        refreshPreview();
    }

    private void refreshPreview() {
        // The size value is applied in scaled pixels.
        previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, IMClientApplication.getAppSettings().textSize.size());
    }

    private void closeWithAnimation() {
        finish();
        // Called right after finish so this transition replaces the default closing animation.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * A field initializer, so it already exists when onCreate assigns it to the title fragment.
     * Only back does anything.
     */
    private PublicTitleFragment.OnTitleClickListener titleListener = new PublicTitleFragment.OnTitleClickListener() {
        @Override
        public void onBackClick() {
            closeWithAnimation();
        }

        @Override
        public void onActionClick() {
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key takes the same animated close as the title's back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeWithAnimation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These base-class hooks stay empty: this screen listens for no broadcasts and has no delayed
     * work.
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
