/*
 * Sends messages to logcat when either the level check or forceFileLog allows it, and logToFile
 * also appends a timestamped line to a per-day file when forceFileLog is set. The log directory is
 * chosen on the first file write and cached in logDir for the rest of the process.
 */
package com.beltatra.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger2 {
	private final static String LOG_DIR = "Logs";
	/**
	 * Gates both logcat output in the log methods and any file writing in logToFile.
	 */
	private static boolean forceFileLog = false;

	/**
	 * LEVEL_NONE is the threshold every log method compares against; each method prints only when
	 * it is at least that method's level.
	 */
	public static int LEVEL_NONE = 0;
	public static int LEVEL_ERROR = 1;
	public static int LEVEL_WARN = 2;
	public static int LEVEL_INFO = 3;
	public static int LEVEL_DEBUG = 4;
	public static int LEVEL_VERBOSE = 5;

	private static File logDir = null;
	private static String logFileName = "Log.txt";

	private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static SimpleDateFormat fileNameFormat = new SimpleDateFormat("MM_dd_");

	public static void disableForceLog() {
		forceFileLog = false;
	}

	public static void logError(String tag, String msg) {
		// With the fields at their initial values, 0 >= 1 is false, so output then depends only on
		// forceFileLog.
		if (LEVEL_NONE >= LEVEL_ERROR || forceFileLog) {
			Log.e(tag, msg);
		}
	}

	public static void logWarning(String tag, String msg) {
		if (LEVEL_NONE >= LEVEL_WARN || forceFileLog) {
			Log.w(tag, msg);
		}
	}

	public static void logInfo(String tag, String msg) {
		if (LEVEL_NONE >= LEVEL_INFO || forceFileLog) {
			Log.i(tag, msg);
		}
	}

	public static void logDebug(String tag, String msg) {
		if (LEVEL_NONE >= LEVEL_DEBUG || forceFileLog) {
			Log.d(tag, msg);
		}
	}

	public static void logToFile(Context context, String tag, String msg) {
		logInfo(tag, msg);

		if (forceFileLog) {
			// Resolved once; later calls reuse logDir even if storage state changes.
			if (logDir == null) {
				String path = null;
				// On API 9 and later the app's external files directory is used when storage is
				// mounted or not removable; older versions use a Logs folder at the external
				// storage root, and internal storage is the fallback.
				if (Build.VERSION.SDK_INT >= 9) {
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
						File baseDir = context.getExternalFilesDir(LOG_DIR);
						if (baseDir != null)
							path = baseDir.getPath();
					}
				} else {
					// 外部储存器可用
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						File baseDir = Environment.getExternalStorageDirectory();
						if (baseDir != null)
							path = baseDir.getPath() + "/" + LOG_DIR;
					}
				}

				// 外部储存器无法访问时 使用内部储存器
				if (path == null || path.length() == 0) {
					path = context.getFilesDir().getPath() + "/" + LOG_DIR;
				}

				logDir = new File(path);
				if (!logDir.exists()) {
					logDir.mkdirs();
				}
			}

			 Date date = new Date();
			 String fileDate = fileNameFormat.format(date);
			 String timeStamp = timeFormat.format(date);
			 
			 
			String log = timeStamp + "    " + tag + "    " + msg;

			// One file per month and day, named from fileNameFormat followed by logFileName; the
			// year is not part of the name.
			File file = new File(logDir.getPath(), fileDate+logFileName);
			try {
				// Append mode adds to the day's file; an IOException is printed and the message is
				// dropped.
				FileWriter fw = new FileWriter(file, true);
				BufferedWriter bw = new BufferedWriter(fw);
				bw.write(log);
				bw.newLine();
				bw.close();
				fw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}
}
