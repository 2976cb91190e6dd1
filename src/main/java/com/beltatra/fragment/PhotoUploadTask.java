/*
 * Prepares one picked photo for upload and then queues it. doInBackground decodes the image with a
 * power-of-two sample size and rotates it, scaling it only when compress is on. It then writes the
 * upload file and a 96x96 thumbnail named after the file's MD5, and leaves the outcome in fields.
 * onPostExecute queues both files by MD5 when the main file exists, and otherwise counts the photo
 * as done at once. PhotoUploadCallback handles the uploaded case.
 */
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

final class PhotoUploadTask extends AsyncTask {

    PhotoUploadTask(WebViewBaseFragment fragment, String imagePath, boolean compress, int rotation) {
        this.fragment = fragment;
        this.imagePath = imagePath;
        this.compress = compress;
        this.rotation = rotation;
    }

    @Override
    protected final Object doInBackground(Object params[])
    {
        // The returned value is always null; results travel in originalFile, imageMd5 and the
        // thumb fields.
        return decodeAndCompress();
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        // Both fields are set only after the MD5 of the written file succeeds, so any earlier
        // failure leaves them null.
        if(originalFile != null && imageMd5 != null)
        {
            fragment.getActivity().getApplication();
            fragment.uploadingFileId = UUID.randomUUID().toString();
            // uploadingFileId is a fresh random id, and PhotoUploadCallback only records the image
            // while it is still set.
            IMClientApplication.getApiHelper().addUpload(fragment.uploadingFileId, imageMd5, thumbMd5, imageMd5, (new StringBuilder()).append(imageMd5).append(".square_small").toString(), originalFile.getPath(), thumbFile.getPath(), ApiHelper.UploadType.MD5, new PhotoUploadCallback(this));
            return;
        } else
        {
            // Failed photos also advance photoDone, the same counter PhotoUploadCallback advances
            // after an upload.
            fragment.photoDone++;
            fragment.sendPhotoResults();
            fragment.dismissWaitingDialog();
            return;
        }
    }

    private Integer decodeAndCompress()
    {
        // Any long side under the limit, including 0, leaves shift at 0 and decodes at full size.
        int longSide = BitmapUtils.getLongSide(imagePath);
        int shift = 0;
        // Smallest power-of-two sample size that brings the long side under the limit
        do
        {
            // Example: a long side of 4000 with compress on gives 4000, 2000, then 1000, so shift is 2
            // and inSampleSize is 4. With compress off the limit is 200 and shift ends at 5.
            int side = longSide >> shift;
            int limit;
            if(compress)
                limit = 1280;
            else
                limit = 200;
            if(side < limit)
                break;
            shift++;
        } while(true);
        Bitmap bitmap = null;
        FileInputStream in = null;
        Bitmap decoded = null;

        try{
            in = new FileInputStream(new File(imagePath));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int) Math.pow(2D,shift);
            options.inJustDecodeBounds = false;
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        catch(Exception e)
        {
            decoded = null;
        } finally{
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // No upload file is written when decoding fails, so onPostExecute takes the failure path.
        if(decoded == null)
            return null;
        if(rotation != 0)
        {
            Matrix matrix = new Matrix();
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            matrix.setRotate(rotation);
            // Rotation is applied to the pixels with filtering, and width and height swap for 90
            // or 270 degrees.
            bitmap = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
        } else
        {
            bitmap = decoded;
        }
        if(compress){
            // Scaling with a 1440 by 1440 bound happens only for compressed output; the
            // uncompressed path uploads the original bytes anyway.
            bitmap = BitmapUtils.scaleBitmap(bitmap, 1440, 1440);
        }
        File file = FileCache.getInstance().createTempImageFile();
        FileOutputStream out;
        try
        {
            out = new FileOutputStream(file);

        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        try
        {
            if(compress)
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                try
                {
                    out.flush();
                    out.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                // Without compress the original file is copied byte for byte, so the rotated
                // bitmap is used only for the reported size and the thumbnail.
                FileInputStream source = new FileInputStream(new File(imagePath));
                FileCache.getInstance();
                FileCache.copyStreamOrThrow(source, out, null);
            }
            // The MD5 of the written file names both cached files, so identical output maps to the
            // same cache entries.
            imageMd5 = Md5.fileMd5(file.getPath());
            if(imageMd5 != null)
            {
                // Dimensions come from the decoded bitmap, so for uncompressed photos they reflect
                // sampling rather than the copied file.
                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();
                originalFile = FileCache.getInstance().getImageFile(imageMd5);
                file.renameTo(originalFile);
                Bitmap thumbnail = BitmapUtils.createThumbnail(bitmap, 96, 96);
                // The thumbnail lives beside the image under the MD5 plus ".square_small" and is
                // saved as JPEG at quality 60.
                thumbFile = FileCache.getInstance().getImageFile((new StringBuilder()).append(imageMd5).append(".square_small").toString());
                FileOutputStream thumbOut = new FileOutputStream(thumbFile);
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 60, thumbOut);
                thumbOut.flush();
                thumbOut.close();
                thumbMd5 = Md5.fileMd5(thumbFile.getAbsolutePath());
            }
        }
        catch(IOException e)
        {
             e.printStackTrace();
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
