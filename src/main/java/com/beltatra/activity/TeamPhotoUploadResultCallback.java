/*
 * Reports the end of a team photo upload started by TeamPhotoUploadTask. It hides the activity's
 * progress, shows a success or failure toast, and refreshes the activity's view in both cases.
 */
package com.beltatra.activity;

import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper;

import vos.hs.R;

final class TeamPhotoUploadResultCallback implements ApiHelper.ResponseCallback
{
    final TeamPhotoUploadTask outer;

    TeamPhotoUploadResultCallback(final TeamPhotoUploadTask outer) {
        this.outer = outer;
    }
    
    @Override
    public final boolean onResult(final boolean success, final int code, final JSONObject jsonObject) {
        this.outer.activity.hideProgress();
        if (success) {
            Toast.makeText(this.outer.activity, this.outer.activity.getString(R.string.upload_headimage_file_success), Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this.outer.activity, this.outer.activity.getString(R.string.upload_headimage_file_fail), Toast.LENGTH_SHORT).show();
        }
        this.outer.activity.refreshView();
        return true;
    }
}
