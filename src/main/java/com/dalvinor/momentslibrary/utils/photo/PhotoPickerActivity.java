package com.dalvinor.momentslibrary.utils.photo;

import android.os.Bundle;
import android.view.View;

import com.beltatra.utils.photo.ImagePickerActivity;

import vos.hs.R;

/**
 * The host's gallery picker ("maxCount" in, "photoPickerList" out). With "disableUseSource" the
 * send-original box is hidden, since moments always scale their pictures.
 */
public class PhotoPickerActivity extends ImagePickerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("disableUseSource", false)) {
            findViewById(R.id.checkbox_use_source).setVisibility(View.GONE);
        }
    }
}
