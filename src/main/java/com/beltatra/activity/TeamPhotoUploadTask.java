/*
 * Uploads a new team photo for an ObjectInfoActivity. doInBackground writes the bitmap to a cache
 * file and records the file's MD5 and path in fields. onPostExecute, back on the main thread,
 * starts an MD5-keyed upload through ApiHelper when both fields are set, and
 * TeamPhotoUploadCallback together with TeamPhotoUploadResultCallback report the outcome. If
 * preparation stopped early, it shows a toast and hides the progress itself.
 */
package com.beltatra.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.beltatra.api.ApiHelper;
import com.beltatra.api.TeamManager;
import com.beltatra.api.TeamPhotoUploadCallback;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.TeamInfo;
import com.beltatra.util.Base64Codec;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.Md5;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import vos.hs.R;

final class TeamPhotoUploadTask extends AsyncTask
{
    /**
     * Both fields are set only by prepareImage, and a null value tells onPostExecute that
     * preparation failed.
     */
    private String fileMd5;
    private String filePath;
    final ObjectInfoActivity activity;
    final Bitmap bitmap;
    
    TeamPhotoUploadTask(final ObjectInfoActivity activity, final Bitmap bitmap) {
        this.activity = activity;
        this.bitmap = bitmap;
    }
    
    @Override
    protected final Object doInBackground(final Object[] params) {
        return this.prepareImage();
    }
    
    @Override
    protected final void onPostExecute(final Object result) {
        // The fields are written on the background thread; AsyncTask makes those writes visible to
        // onPostExecute on the main thread.
        if (this.fileMd5 != null && this.filePath != null) {
            this.activity.getApplication();
            final TeamManager teamManager = IMClientApplication.getTeamManager();
            final TeamInfo teamInfo = this.activity.teamInfo;
            final TeamPhotoUploadResultCallback callback = new TeamPhotoUploadResultCallback(this);
            final HashMap map = new HashMap(2);
            // The remote path joins the team id and the content MD5; for example, team 15 with MD5
            // abc gives teams/15/photos/abc.jpg.
            final String remotePath = "teams/" + teamInfo.getId() + "/photos/" + this.fileMd5 + ".jpg";
            ApiHelper.getInstance().addUpload("", this.fileMd5, null, remotePath, null, this.filePath, null, ApiHelper.UploadType.MD5,
                    new TeamPhotoUploadCallback(teamManager, callback, map, teamInfo, this.fileMd5, remotePath));
            return;
        }
        // No upload callback will run on this path, so the progress is hidden here.
        Toast.makeText(this.activity, this.activity.getString(R.string.get_headimage_file_fail), Toast.LENGTH_SHORT).show();
        this.activity.hideProgress();
    }
    
    // Writes the bitmap as JPEG, then renames it after a hash derived from the file's MD5.
    private Integer prepareImage() {
        final File tempImageFile = FileCache.getInstance().createTempImageFile();
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(tempImageFile);
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            // Returning early leaves both fields null, which onPostExecute reports as a failure.
            return null;
        }
        // The bitmap is compressed as JPEG at quality 90.
        this.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
        try {
            fileOutputStream.flush();
            fileOutputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // The MD5 is taken from the file contents, so renaming the file afterwards does not change
        // it.
        this.fileMd5 = Md5.ofFile(tempImageFile.getPath());
        final String md5Base64 = new String(Base64Codec.encode(Md5.hexToBytes(this.fileMd5)));
        final File imageFile = FileCache.getInstance().getImageFile(Md5.ofString(md5Base64) + ".jpg");
        tempImageFile.renameTo(imageFile);
        // filePath is the renamed file, and it is the path handed to the upload.
        this.filePath = imageFile.getAbsolutePath();
        return null;
    }
}
