package com.beltatra.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import vos.hs.R;

public final class MediaSaver {
	private MediaSaver() {
	}

	/**
	 * Copies the image into the public Pictures folder, has the media scanner add it to the
	 * gallery and tells the user how it went. Returns the new file, or null.
	 */
	public static File saveToAlbum(Context context, String path) {
		File source = new File(path);
		File saved = null;
		if (source.isFile()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			String ext = options.outMimeType != null && options.outMimeType.endsWith("png") ? ".png"
					: options.outMimeType != null && options.outMimeType.endsWith("gif") ? ".gif" : ".jpg";
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			File file = new File(dir, "IMG_" + System.currentTimeMillis() + ext);
			InputStream in = null;
			OutputStream out = null;
			try {
				dir.mkdirs();
				in = new FileInputStream(source);
				out = new FileOutputStream(file);
				StreamUtils.copy(in, out);
				saved = file;
			} catch (IOException e) {
				file.delete();
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
			}
		}
		if (saved != null) {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saved)));
			Toast.makeText(context, context.getString(R.string.media_saved_to_album, saved.getParent()), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, R.string.media_save_failed, Toast.LENGTH_SHORT).show();
		}
		return saved;
	}
}
