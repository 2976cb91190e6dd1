/*
 * Finishes one photo of a batch after its upload. A successful upload adds an item with the image
 * MD5 and the original file size to selectedImages. Every result advances photoDone, clears
 * uploadingFileId and lets sendPhotoResults report.
 */
package com.beltatra.fragment;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.ApiHelper;

final class PhotoUploadCallback implements ApiHelper.ResponseCallback {
    final PhotoUploadTask task;

    PhotoUploadCallback(PhotoUploadTask task) {
        super();
        this.task = task;
    }

    @Override
    public final boolean onResult(boolean isSuccess, int responseCode, JSONObject jsonObject) {
        if (isSuccess && task.fragment.uploadingFileId != null) {
            WebViewBaseFragment.ImageItem item =
                task.fragment.new ImageItem((byte)0);
            item.path = task.imageMd5;
            item.size = task.originalFile.length();
            task.fragment.selectedImages.add(item);
        }
        task.fragment.photoDone++;
        task.fragment.uploadingFileId = null;
        task.fragment.sendPhotoResults();
        task.fragment.dismissWaitingDialog();
        return true;
    }
}
