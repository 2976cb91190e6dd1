/*
 * Static file helpers: readable sizes, recursive deletion, extension and name splitting, an
 * existence test, resolving content and document Uris to file paths, and a copy that deletes its
 * source. getPathFromUri turns most Uris into paths by querying the content resolver for the DATA
 * column through getDataColumn. The string helpers work on the last '.' and '/' of the text alone
 * and never touch the file system.
 */
package com.beltatra.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件相关的工具
 */
public final class FileUtils {
	public static String formatSize(long fileSize) {
		// Thresholds are strict: 1024 gives "1024B", 1536 gives "1.50K" and 1048576 gives
		// "1024.00K". The format follows the default locale, so the decimal mark may be a comma.
		if ((float) fileSize > 1024f * 1024 * 1024) {
			return String.format("%.2fG", (float) fileSize
					/ (1024f * 1024 * 1024));
		} else if ((float) fileSize > 1024f * 1024) {
			return String.format("%.2fM", (float) fileSize / (1024f * 1024));
		} else if ((float) fileSize > 1024f) {
			return String.format("%.2fK", (float) fileSize / 1024f);
		} else {
			return String.format("%dB", fileSize);
		}
	}

	/**
	 * Children are removed before their directory, since a directory must be empty to delete. A
	 * missing file is ignored, and delete results are not checked.
	 */
	public static void deleteRecursively(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else {
				if (file.isDirectory()) {
					File[] allFiles = file.listFiles();
					if (allFiles != null && allFiles.length != 0) {
						for (File subFile : allFiles) {
							deleteRecursively(subFile);
						}
						file.delete();
					} else {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * get the extension of a file.
	 * 
	 * @param path
	 *            The path of file.
	 * @return The extension of the file.
	 */
	public static String getExtension(String path) {
		if (path != null && path.length() > 0) {
			int i = path.lastIndexOf('.');
			// The result keeps the dot: "a/b.txt" gives ".txt". With no dot, or a dot at the end,
			// the input comes back whole, so "readme" stays "readme". A dot in a directory name
			// also counts: "dir.v2/file" gives ".v2/file".
			if (i >= 0 && i < path.length() - 1) {
				path = path.substring(i);
			}
		}

		return path;
	}

	/**
	 * remove the extension of a file.
	 * 
	 * @param path
	 *            The path of file.
	 * @return The path without extension of the file.
	 */
	public static String removeExtension(String path) {
		if (path != null && path.length() > 0) {
			int i = path.lastIndexOf('.');
			// Only a dot after the last '/' is stripped: "a/b.txt" gives "a/b", "a." gives "a",
			// and "dir.v2/file" is unchanged.
			if (i >= 0 && i < path.length() && i > path.lastIndexOf('/')) {
				path = path.substring(0, i);
			}
		}

		return path;
	}
	
	
	public static String getFileName(String filePath){
		     int start = filePath.lastIndexOf("/");
		     int end = filePath.lastIndexOf(".");
		     // Both a '/' and a '.' are needed. "/x/b.txt" gives "b.txt" and "/x.y/b" gives "b",
		     // but "/x/b" and "b.txt" come back unchanged.
		     if(start!=-1 && end!=-1){
		    	 if(end > start) {
		    		 filePath = filePath.substring(start+1, end) + getExtension(filePath);
		    	 } else {
		    		 filePath = filePath.substring(start+1);
		    	 }
		    	 
		     }        
		     return filePath;   
	}	
	
	/**
	 * 判断文件是否存在
	 */
	public static boolean fileExists(String in_strFilePath){

		boolean blnFileExist = false;
		// Null or empty paths give false without touching the file system, and any exception
		// during the check also gives false.
		if(in_strFilePath==null || in_strFilePath.length()==0){
			return false;
		}
		try
		{
			File objFile=new File(in_strFilePath);
			if(objFile.exists()){
				blnFileExist = true;
			}

		}		
		catch (Exception e)
		{
			blnFileExist = false;
		}
		return blnFileExist;
	}	
	
	public static String getPathFromUri(Context context, Uri uri) {
		String filePath = null;
		// Document Uris (API 19 and up) are decoded by authority. A document Uri from any other
		// authority yields null, because the content branch below is not tried for it. Other
		// content Uris are queried directly, file Uris return their path, and any other scheme
		// gives null.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                String[] divide = DocumentsContract.getDocumentId(uri).split(":", -1);
                // Example: id "primary:DCIM/a.jpg" gives <external storage>/DCIM/a.jpg. Other
                // storage volumes leave filePath null.
                if ("primary".equalsIgnoreCase(divide[0])) {
                    filePath = Environment.getExternalStorageDirectory() + "/"
                            + divide[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                String wholeID = DocumentsContract.getDocumentId(uri);
                String path = "content://downloads/public_downloads";
                // The download document id is parsed as a number. A non-numeric one, such as
                // "msf:12" on newer systems, leaves filePath null.
                try {
                    filePath = getDataColumn(
                            context,
                            ContentUris.withAppendedId(
                                    Uri.parse(path),
                                    Long.valueOf(wholeID)
                            ), null, null);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                String wholeID = DocumentsContract.getDocumentId(uri);
                // Example: "image:42" queries the images table for _id 42. An unknown type leaves
                // filePath null.
                String[] divide = wholeID.split(":");
                String type = divide[0];
                Uri mediaUri = null;
                if ("image".equals(type)) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // _ID is the shared "_id" column, so this selection also fits the video and audio
                // tables.
                String sel = MediaStore.Images.Media._ID + "=?";
                if (mediaUri != null) {
                    filePath = getDataColumn(context, mediaUri, sel,
                            new String[]{divide[1]});
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            filePath = getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }
		return filePath;
	}
	
	/**
	 * Reads the DATA column of the first row only. Null comes back for a null or empty cursor, and
	 * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent. The cursor
	 * is closed on every path.
	 */
	private static String getDataColumn(Context context, Uri uri,
                                        String selection, String[] selectionArgs) {
        String path = null;
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null&&cursor.moveToFirst()) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
	
	/**
	 * Moves f1 to f2: copies, then deletes f1. If either is a directory, nothing is touched and
	 * false is returned. f2 is overwritten.
	 */
	public static boolean copyFile(File f1, File f2)throws IOException{
		int length=1024;
		boolean boolesRet = false;
		if(!f1.isDirectory()&&!f2.isDirectory()){
			FileInputStream in=new FileInputStream(f1);
			try {
				FileOutputStream out=new FileOutputStream(f2);
				try {
					// Set before copying, but an IOException leaves the method before it is read,
					// so f1 is deleted only after a full copy.
					boolesRet = true;
					int size = 0;
					byte[]buffer=new byte[length];	
					while((size=in.read(buffer))!=-1){   
						out.write(buffer,0,size);   
					}    

					out.flush();
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		}
		if(boolesRet){
			if(!f1.isDirectory()){
				f1.delete();
			}
		}
		return boolesRet;
	}

	
}
