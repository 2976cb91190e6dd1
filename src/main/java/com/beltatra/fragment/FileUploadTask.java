/*
 * Hashes a local file off the main thread, then queues it for upload by MD5. doInBackground fills
 * file and md5, and onPostExecute reads them on the main thread. The random id written to
 * uploadingFileId is what FileUploadCallback later checks and clears.
 */
package com.beltatra.fragment;

import android.os.AsyncTask;

import com.beltatra.api.ApiHelper;
import com.beltatra.app.IMClientApplication;
import com.beltatra.utils.Md5;

import java.io.File;
import java.util.UUID;

final class FileUploadTask extends AsyncTask {
    final WebViewBaseFragment fragment;
    final String path;

    FileUploadTask(WebViewBaseFragment fragment, String path) {
        this.fragment = fragment;
        this.path = path;
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        file = new File(path);
        // md5 stays null for a directory or a missing path, which sends onPostExecute to the
        // dismiss branch.
        if(file != null && file.isFile())
            md5 = Md5.fileMd5(path);
        return null;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        if(file != null && md5 != null)
        {
            fragment.getActivity().getApplication();
            fragment.uploadingFileId = UUID.randomUUID().toString();
            IMClientApplication.getApiHelper().addUpload(fragment.uploadingFileId, md5, null, md5, null, file.getPath(), null, ApiHelper.UploadType.MD5, new FileUploadCallback(this));
            return;
        } else
        {
            fragment.dismissWaitingDialog();
            return;
        }
    }

    File file = null;
    String md5 = null;
}
