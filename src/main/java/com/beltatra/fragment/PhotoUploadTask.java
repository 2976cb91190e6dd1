package com.beltatra.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.beltatra.api.ApiHelper;
import com.beltatra.app.IMClientApplication;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.Md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Decodes the picked image off the UI thread, stores it in the file cache under its MD5 with a
 * 96x96 thumbnail, then starts the upload. Results are passed through fields, not the return
 * value.
 */
final class PhotoUploadTask extends AsyncTask {

    PhotoUploadTask(WebViewBaseFragment webviewbasefragment, String s, boolean flag, int i) {
        fragment = webviewbasefragment;
        imagePath = s;
        compress = flag;
        rotation = i;
    }

    @Override
    protected final Object doInBackground(Object aobj[])
    {
        return decodeAndCompress();
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
        // Both the cached file and its MD5 must exist before an upload starts. Otherwise the photo
        // is still counted as done, so the batch can finish.
        if(originalFile != null && imageMd5 != null)
        {
            fragment.getActivity().getApplication();
            fragment.uploadingFileId = UUID.randomUUID().toString();
            // The last key is the MD5 plus ".square_small", the same name the thumbnail was
            // written under in decodeAndCompress.
            IMClientApplication.getApiHelper().addUpload(fragment.uploadingFileId, imageMd5, thumbMd5, imageMd5, (new StringBuilder()).append(imageMd5).append(".square_small").toString(), originalFile.getPath(), thumbFile.getPath(), ApiHelper.UploadType.MD5, new PhotoUploadCallback(this));
            return;
        } else
        {
            fragment.photoDone++;
            fragment.sendPhotoResults();
            fragment.super_live();
            return;
        }
    }

    private Integer decodeAndCompress()
    {
        int j = BitmapUtils.getLongSide(imagePath);
        int k = 0;
        // Smallest power-of-two sample size that brings the long side under the limit
        do
        {
            // Example: a long side of 4000 with compress on gives 4000, 2000, then 1000, so k is 2
            // and inSampleSize is 4. With compress off the limit is 200 and k ends at 5.
            int l = j >> k;
            int i1;
            if(compress)
                i1 = 1280;
            else
                i1 = 200;
            if(l < i1)
                break;
            k++;
        } while(true);
        Object obj = null;
        FileInputStream fileinputstream = null;
        Bitmap bitmap2 = null;

        try{
            FileInputStream fileinputstream1 = new FileInputStream(new File(imagePath));
            fileinputstream = fileinputstream1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int) Math.pow(2D,k);
            options.inJustDecodeBounds = false;
            Bitmap bitmap3 = BitmapFactory.decodeStream(fileinputstream, null, options);
            bitmap2 = bitmap3;
        }
        catch(Exception exception)
        {
            // A failed open or decode leaves the bitmap null. The method then returns below, and
            // onPostExecute takes the branch that does not upload.
            bitmap2 = ((Bitmap) (obj));
        } finally{
            if(fileinputstream != null)
            {
                try
                {
                    fileinputstream.close();
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            }
        }
        if(bitmap2 == null)
            return null;
        // Rotation is applied before scaling and before the thumbnail, so both show the rotated
        // image.
        if(rotation != 0)
        {
            Matrix matrix = new Matrix();
            int j1 = bitmap2.getWidth();
            int k1 = bitmap2.getHeight();
            matrix.setRotate(rotation);
            Bitmap bitmap1 = Bitmap.createBitmap(bitmap2, 0, 0, j1, k1, matrix, true);
            obj = bitmap1;
        } else
        {
            obj = bitmap2;
        }
        if(compress){
            Bitmap bitmap4 = BitmapUtils.scaleBitmap(((Bitmap) (obj)), 1440, 1440);
            obj = bitmap4;
        }
        File file = FileCache.getInstance().createTempImageFile();
        FileOutputStream fileoutputstream;
        try
        {
            fileoutputstream = new FileOutputStream(file);

        }
        catch(FileNotFoundException filenotfoundexception)
        {
            filenotfoundexception.printStackTrace();
            return null;
        }
        try
        {
            // Only the compressed path writes the decoded bitmap, as JPEG at quality 80. The other
            // path copies the source bytes unchanged and uses the bitmap only for width, height
            // and thumbnail.
            if(compress)
            {
                ((Bitmap) (obj)).compress(Bitmap.CompressFormat.JPEG, 80, fileoutputstream);
                try
                {
                    fileoutputstream.flush();
                    fileoutputstream.close();
                }
                catch(IOException ioexception1)
                {
                    ioexception1.printStackTrace();
                }
            } else
            {
                FileInputStream fileinputstream2 = new FileInputStream(new File(imagePath));
                FileCache.getInstance();
                FileCache.copyStreamOrThrow(fileinputstream2, fileoutputstream, null);
            }
            // The MD5 of the written file names the cache entry, so identical content maps to the
            // same file. A null MD5 leaves originalFile unset and no upload starts.
            imageMd5 = Md5.fileMd5(file.getPath());
            if(imageMd5 != null)
            {
                imageWidth = ((Bitmap) (obj)).getWidth();
                imageHeight = ((Bitmap) (obj)).getHeight();
                originalFile = FileCache.getInstance().getImageFile(imageMd5);
                file.renameTo(originalFile);
                Bitmap bitmap = BitmapUtils.createThumbnail(((Bitmap) (obj)), 96, 96);
                // This suffix must match the thumbnail key passed to addUpload in onPostExecute.
                thumbFile = FileCache.getInstance().getImageFile((new StringBuilder()).append(imageMd5).append(".square_small").toString());
                FileOutputStream fileoutputstream1 = new FileOutputStream(thumbFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileoutputstream1);
                fileoutputstream1.flush();
                fileoutputstream1.close();
                thumbMd5 = Md5.fileMd5(thumbFile.getAbsolutePath());
            }
        }
        catch(IOException exception3)
        {
             exception3.printStackTrace();
        }
        return null;
    }

    int imageHeight;
    int imageWidth;
    final WebViewBaseFragment fragment;
    final String imagePath;
    final boolean compress;
    final int rotation;
    File originalFile = null;
    File thumbFile = null;
    String imageMd5 = null;
    String thumbMd5 = null;
}
