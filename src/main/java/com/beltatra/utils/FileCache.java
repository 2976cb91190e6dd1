/*
 * Singleton that maps keys to files under the app's files directory, its cache directory or
 * external storage. Each path getter deletes a plain file standing where its directory belongs,
 * creates the directory, and joins the key through childPath. childPath swaps any key that would
 * leave that directory for its Md5. The context field must be set before any method that reads it.
 * Stream helpers copy through a pooled buffer and close both streams, and saveBitmap writes to a
 * side file that it then renames.
 */
package com.beltatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 
 *管理语音、视频、图片、接收文件等的本地存储路径
 */
public final class FileCache {
	private static FileCache instance = new FileCache();

	private static final String LOCAL_ROOT_DIR = "files";
	
	private static final String LOCAL_VIDEO_CACHE_DIR = "Caches";
	
	private static final String LOCAL_VIDEO_DIR = "Videos";
	private static final String LOCAL_IMAGE_DIR = "Images";
	private static final String LOCAL_VOICE_DIR = "Voices";
	private static final String LOCAL_UPDATE_FILE_DIR = "update";
	private static final String LOCAL_CAMERA_DIR = "Camera";
	private static final String LOCAL_FILE_DIR = "ReceiveFiles";
	private static final String LOCAL_APP_DIR = "Apps";
	/**
	 * Assigned from outside; methods that call context.getFilesDir(), getCacheDir() or
	 * getPackageName() throw NullPointerException while it is null.
	 */
	public Context context;

	private FileCache() {

	}

	public static FileCache getInstance() {
		return instance;
	}

	/**
	 * Example: appID 7 and "a.apk" give <filesDir>/public/Apps/7/a.apk, and the directory is
	 * created if it is missing.
	 */
	public final String getAppFilePath(long appID, String fname){
		String dirPath = getAppDir(appID);
		File dirFile = new File(dirPath);
		// Removing a plain file here lets mkdirs create the directory. Results are ignored, so the
		// path is returned even if creation fails.
		if(dirFile.isFile()) {
			dirFile.delete();
		}
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return childPath(dirPath, fname);
	}

	/**
	 * Joins name under dirPath. A name whose canonical path is not directly below dirPath, such as
	 * "../x", "." or a URL, is replaced by Md5.encode(name). A null name gives dirPath + "/null".
	 */
	private static String childPath(String dirPath, String name) {
		if (name == null) {
			return dirPath + "/" + name;
		}
		File dir = new File(dirPath);
		try {
			String base = dir.getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			// The separator check catches nested names the prefix test alone would accept: "sub/a"
			// resolves to <dir>/sub/a, which passes the prefix test but is still hashed.
			if (!target.startsWith(base + File.separator) || name.indexOf('/') >= 0) {
				name = Md5.encode(name);
			}
		} catch (IOException e) {
			// If the canonical path cannot be worked out, the name is hashed rather than used as
			// given.
			name = Md5.encode(name);
		}
		return dirPath + "/" + name;
	}
	
	public final File getReceiveFile(String fname) {
		return new File(getReceiveFilePath(fname));
	}
	
	/**
	 * The key is joined as given. It is hashed only if childPath rejects it, and its directory
	 * follows getStorageRoot, so it can lie on external storage.
	 */
	public final String getReceiveFilePath(String url) {
		
		String md5 = url ;
		
		String dirPath = getReceiveDir();
		File dirFile = new File(dirPath);
		if(dirFile.isFile()) {
			dirFile.delete();
		}
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return childPath(dirPath, md5);
	}
	
	/**
	 * Calling this also creates the Voices directory, since getVoicePath runs mkdirs.
	 */
	public final boolean hasVoice(String md5) {
		String voicePathString = getVoicePath(md5);
		File file = new File(voicePathString);
		return file.exists();
	}

	public final File getVoiceFile(String url) {
		return new File(getVoicePath(url));
	}

	public final File getVideoFile(String url) {
		return new File(getVideoPath(url));
	}

	public final String getVoicePath(String url) {

		String md5 = url ;

		// Voice files live in <filesDir>/files/Voices. The video path below uses the same layout
		// with Videos.
		String dirPath = context.getFilesDir().getPath() + "/" + LOCAL_ROOT_DIR + "/" + LOCAL_VOICE_DIR;
		File dirFile = new File(dirPath);
		if(dirFile.isFile()) {
			dirFile.delete();
		}
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return childPath(dirPath, md5);
	}

	public final String getVideoPath(String url) {

		String md5 = url ;

		String dirPath = context.getFilesDir().getPath() + "/" + LOCAL_ROOT_DIR + "/" + LOCAL_VIDEO_DIR;
		File dirFile = new File(dirPath);
		if(dirFile.isFile()) {
			dirFile.delete();
		}
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return childPath(dirPath, md5);
	}
	
	public final boolean hasImage(String md5_url) {
		File f = new File(getImagePath(md5_url, false));
		return f.exists();
	}
	

	/**
	 * When BitmapUtils.decode gives null or a bitmap with a zero side, the file is deleted and
	 * null is returned, so a broken cached image is not served again.
	 */
	public final Bitmap loadImage(String md5_url, boolean temp) {
		File f = new File(getImagePath(md5_url, temp));
		if (f.exists()) {
			Bitmap bitmap = BitmapUtils.decode(f.getAbsolutePath(), context);
			if (bitmap == null || bitmap.getHeight() == 0 || bitmap.getWidth() == 0) {
				f.delete();
				return null;
			}
			return bitmap;
		}

		return null;
	}
	
	/**
	 * temp selects <cacheDir>/Images; otherwise <filesDir>/files/Images. hasImage and getImageFile
	 * always use the second.
	 */
	public final String getImagePath(String url, boolean temp) {

		String md5 = url ;

		String dirPath = null;
		if (temp) {
			dirPath = context.getCacheDir().getPath() + "/" + LOCAL_IMAGE_DIR;
		} else {
			dirPath = context.getFilesDir().getPath() + "/" + LOCAL_ROOT_DIR + "/" + LOCAL_IMAGE_DIR;
		}
		File dirFile = new File(dirPath);
		if(dirFile.isFile()) {
			dirFile.delete();
		}
		if(!dirFile.exists()) {
			dirFile.mkdirs();
		}
		return childPath(dirPath, md5);
	}

	public final File getImageFile(String url) {		
		return new File(getImagePath(url, false));
	}

	/**
	 * readCount is the running total of bytes written. Returning false ends the copy after the
	 * current chunk.
	 */
	public interface ProgressListener {
		public boolean onProgress(long readCount);
	}

	/**
	 * Returns true once the stream is copied, even if the listener stopped the copy early.
	 * Returns false if opening, reading or writing fails.
	 */
	public static boolean saveStream(InputStream inputStream, File destFile, ProgressListener progressListener) {
        try {
        	// The result of createNewFile is ignored; FileOutputStream creates or truncates the
        	// file in any case, and copyStreamOrThrow closes both streams.
        	destFile.createNewFile();
        	FileOutputStream fileOutputStream = new FileOutputStream(destFile);
			copyStreamOrThrow(inputStream, fileOutputStream, progressListener);
			return true;
		} catch (FileNotFoundException e) {
			Logger2.logWarning("FileCache", "saveInputStream FileNotFoundException");
		} catch (IOException e) {
			Logger2.logWarning("FileCache", "saveInputStream" + e.toString() + " " + destFile.getAbsolutePath());
		}
        return false;
	}

	/**
	 * Same as copyStreamOrThrow, but an IOException is only printed, so callers cannot tell a
	 * partial copy from a full one.
	 */
	public static void copyStream(InputStream inputStream, OutputStream outputStream,
			ProgressListener progressListener) {
		try {
			copyStreamOrThrow(inputStream, outputStream, progressListener);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void copyStreamOrThrow(InputStream inputStream, OutputStream outputStream,
			ProgressListener progressListener) throws IOException {
		{
			// The buffer is borrowed from the shared pool and handed back in the finally block.
			byte[] buffer = BufferPool.getInstance().acquire(1024) ;
			try {
                long count = 0 ;
				while (true) {
					int length = inputStream.read(buffer);
					if (length == -1)
                        break;
                    outputStream.write(buffer, 0, length);
                    // Example: reads of 1024, 1024 and 452 bytes report 1024, 2048 and 2500 to the
                    // listener.
                    count += length ;
                    if(progressListener != null) {
                        if(!progressListener.onProgress(count)) {
                            break ;
                        }
                    }
				}
			} finally {
				// This method owns both streams and closes them whether it ends normally, on a
				// listener stop or on an exception.
				inputStream.close();
				outputStream.flush();
				outputStream.close();
				BufferPool.getInstance().release(buffer);
			}
		}
	}

	/**
	 * Quality 100 is passed for both formats. true_png_false_jpeg picks PNG when true and JPEG
	 * when false.
	 */
	public final String saveBitmap(Bitmap bitmap, String url,
			boolean true_png_false_jpeg, boolean tempDir) {
		if (bitmap == null) {
			return null ;
		}
		File destFile = new File(getImagePath(url, tempDir));
		// Written beside and then renamed, so a reader on another thread never decodes half a file.
		File partFile = new File(destFile.getPath() + "." + Thread.currentThread().getId() + ".part");
		try {
			OutputStream fStream = new FileOutputStream(partFile);
			boolean compressed = bitmap.compress(true_png_false_jpeg ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG, 100, fStream);

			fStream.flush();
			fStream.close();
			if (!compressed || !partFile.renameTo(destFile)) {
				// Either a failed compress or a failed rename leaves no part file behind and
				// yields null.
				partFile.delete();
				return null;
			}
		} catch (FileNotFoundException e) {
			Logger2.logWarning("ImageFileCache", "FileNotFoundException");
			return null;
		} catch (IOException e) {
			Logger2.logWarning("ImageFileCache", e.toString() + " " + destFile.getAbsolutePath());
			return null;
		}
		// The path is returned only when the image was written.
		return destFile.getAbsolutePath();
	}
	
	public final File createTempImageFile() {
		// Creates no file. It returns a path named by the Md5 of a random UUID in the persistent
		// image directory, since getImageFile passes temp false.
		return getImageFile(Md5.encode(UUID.randomUUID().toString()));
	}

	// 获得SD卡或应用程序的存储目录
	public final String getStorageRoot() {
		String direcotry = null;
		// From API 9, the app's external "files" directory is used when storage is mounted or
		// built in; getExternalFilesDir may still return null. Older systems use the root of
		// external storage.
		if (Build.VERSION.SDK_INT >= 9) {// 2.3+
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					|| !Environment.isExternalStorageRemovable()) {
				File file = context.getExternalFilesDir(LOCAL_ROOT_DIR);
				if (file != null) {
					direcotry = file.getPath();
				}
			}
		} else {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File file = Environment.getExternalStorageDirectory();
				if (file != null) {
					direcotry = file.getPath();
				}
			}
		}
		// 获取不到外部存储目录时使用应用内部目录
		if (direcotry == null || direcotry.length() == 0) {
			// Both branches can leave it unset, so the internal files directory is the fallback.
			direcotry = context.getFilesDir().getPath();
		}
		return direcotry;
	}

	public final String getVideoTempPath(String fname, String ext) {
		String path = null;

		{
			// Builds <external storage>/<package name>/Videos one level at a time; mkdir results
			// are ignored.
			File file = new File(Environment.getExternalStorageDirectory() + "/"
					+ context.getPackageName());
			file.mkdir();
			file = new File(file.getAbsolutePath() + "/" + LOCAL_VIDEO_DIR);
			file.mkdir();
			// Example: "clip" and ".mp4" give .../Videos/clip.mp4, while a name containing '/' is
			// hashed by childPath.
			file = new File(childPath(file.getAbsolutePath(), fname + ext));
			Logger2.logDebug("FileCache", "getVideoTempPath " + file.getAbsolutePath());
			path = file.getAbsolutePath();
		}

		return path;
	}

	public final File getCameraImageFile(String fname, String ext) {
		// Same layout as getVideoTempPath, under a Camera directory, and the image file itself is
		// not created.
		File file = new File(Environment.getExternalStorageDirectory() + "/"
				+ context.getPackageName());
		file.mkdir();
		file = new File(file.getAbsolutePath() + "/" + LOCAL_CAMERA_DIR);
		file.mkdir();
		file = new File(childPath(file.getAbsolutePath(), fname + ext));
		Logger2.logDebug("FileCache", "getCameraImageFile " + file.getAbsolutePath());
		return file;
	}
	
	/**
	 * Only builds the path; getAppFilePath is what creates the directory.
	 */
	public final String getAppDir(long appID) {
		return context.getFilesDir().getPath() + "/" + "public"
				+ "/" + LOCAL_APP_DIR + "/" + appID;
	}
	
	public final String getReceiveDir() {
		// Follows getStorageRoot, so it is external when that is available and
		// <filesDir>/ReceiveFiles otherwise.
		String dirPath = getStorageRoot() + "/" + LOCAL_FILE_DIR;
		return dirPath;
	}
}
