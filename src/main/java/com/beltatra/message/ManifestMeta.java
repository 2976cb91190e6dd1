/*
 * Maps file names to file-type icons and reads feature switches from this app's manifest
 * meta-data. Each meta-data reader looks up the package's own ApplicationInfo with GET_META_DATA
 * and falls back to a fixed default when the package lookup fails. Missing boolean keys read as
 * false, since Bundle.getBoolean defaults to false.
 */
package com.beltatra.message;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.beltatra.utils.FileUtils;

import vos.hs.R;

public final class ManifestMeta {
	
	public static int getMimeIconRes(String filename) {
		// The extension is lower-cased and compared with dotted forms, so "Report.PDF" matches
		// ".pdf" when getExtension keeps the dot; anything not listed, such as ".pptx", falls
		// through to the generic icon.
		String lowFileName = FileUtils.getExtension(filename).toLowerCase();
	
		if (lowFileName.equals(".doc") || lowFileName.equals(".docx")){
			return R.drawable.mime_type_doc;
		}else if (lowFileName.equals(".pdf")){
			return R.drawable.mime_type_pdf;
		}else if (lowFileName.equals(".ppt")){
			return R.drawable.mime_type_ppt;
		}else if (lowFileName.equals(".rar")){
			return R.drawable.mime_type_rar;
		}else if (lowFileName.equals(".txt")){
			return R.drawable.mime_type_txt;
		}else if (lowFileName.equals(".xls") || lowFileName.equals(".xlsx")){
			return R.drawable.mime_type_xls;
		}else if (lowFileName.equals(".zip")){
			return R.drawable.mime_type_zip;
		}else if (lowFileName.equals(".jpg") || lowFileName.equals(".jpeg") || lowFileName.equals(".gif") 
				|| lowFileName.equals(".bmp") || lowFileName.equals(".png") || lowFileName.equals(".ico")){
			return R.drawable.mime_type_picture;
		}else{
			return R.drawable.mime_type_unknow;
		}
	}

    public static String getLoginServerUrl(Context context) {
        String result = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // When the key is absent this returns null rather than an empty string, because
            // Bundle.getString gives null for missing keys; the empty string appears only when the
            // package lookup fails.
            result = appInfo.metaData.getString("LOGIN_SERVER_URL");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public static int getMaxUploadSizeMb(Context context) {
        int result = 50;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // 50 is used both when the key is missing and when the lookup fails.
            result = appInfo.metaData.getInt("MAX_UPLOAD_FILE_SIZE_MB", 50);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isTelephoneHidden(Context context) {
        boolean result = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing key gives false, the same result as a failed lookup.
            result = appInfo.metaData.getBoolean("HIDE_TELEPHONE");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static boolean isMomentsEnabled(Context context) {
        boolean result = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = appInfo.metaData.getBoolean("SHOW_MOMENTS_APP");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static boolean hasBaiduMapKey(Context context) {
        boolean result = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // True only for a non-empty com.baidu.lbsapi.API_KEY entry; the value of the key
            // itself is never returned.
            String baiduMapKey = appInfo.metaData.getString("com.baidu.lbsapi.API_KEY");
            if (baiduMapKey != null && baiduMapKey.length() > 0) {
                result = true;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isVoiceTransmitAllowed(Context context) {
        boolean result = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads ALLOW_TRANSMIT_VOICE; an absent entry gives false.
            result = appInfo.metaData.getBoolean("ALLOW_TRANSMIT_VOICE");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static boolean isEnterpriseMode(Context context) {
        boolean result = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Reads ENTERPRISE_MODE; an absent entry or a failed lookup both give false.
            result = appInfo.metaData.getBoolean("ENTERPRISE_MODE");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static boolean showDefaultSecretTip(Context context) {
        boolean result = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = appInfo.metaData.getBoolean("SHOW_SECRET_TIP");
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
