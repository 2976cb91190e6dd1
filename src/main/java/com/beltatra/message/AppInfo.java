/*
 * Holds one application entry and works out from its JSON config string how the app is opened:
 * through a remote address, from a local package, or not at all. getAppConfig parses the config
 * once and caches the result until setConfig replaces the string. getDefaultURL, getRootURL,
 * isReady, getZipUrl and the archive and folder names all read that cached result. For local
 * packages, downloadZip saves the archive at the path isReady later checks, and isReady unpacks it
 * into a folder named from the MD5 of the configured url. isReady keeps the last unpack time and
 * the folder timestamp in fields, so repeated calls skip unpacking unless the folder changed or
 * five minutes of uptime passed.
 */
package com.beltatra.message;

import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.LoginInformation;
import com.beltatra.util.PinYinUtil;
import com.beltatra.util.ZipUtils;
import com.beltatra.utils.DownloadManager;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.FileUtils;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.Md5;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用程序信息<br/>
 * 应用程序有URL类型，通过getAppConfig().urlType 可获取类型<br/>
 * 如果是UrlType.LOCAL,则说明满足isReady()条件时，将直接使用本地文件打开<br/>
 * 如果是UrlType.REMOTE , 则说明使用远程地址,直接使用getAppConfig().url 即可<br/>
 *
 */
public final class AppInfo implements Serializable 
{
    private static final long serialVersionUID = 1L;
    /**
     * Uptime in milliseconds (SystemClock.elapsedRealtime) at the last unpack in isReady; it stays
     * -1 until the first unpack.
     */
    private long lastUnzipTime = -1;
    /**
     * Timestamp of the unpack folder, recorded right after the last unpack; isReady unpacks again
     * when the folder's current timestamp differs from this value.
     */
    private long lastModified = -1;
    
    private long id;	
    /**
     * Gets  namePinYin get application name's pinyin
     */
    private	String namePinYin;
    
    public final String getNamePinYin(){
        // Computed from name on first use and then cached; setName does not clear it, so the value
        // stays as computed from the name at that time.
        if(namePinYin == null || namePinYin.length() == 0){
            namePinYin = PinYinUtil.getPinYin(name);
        }
        return namePinYin;
    }
    
    private	String namePY;
    
    public final String getNamePY(){
        // Same lazy cache as getNamePinYin, but holding the first letters from PinYinUtil.
        if(namePY == null || namePY.length() == 0){
            namePY = PinYinUtil.getFirstLetters(name);
        }
        return namePY;
    }
    
    public final long getId() {
        return id;
    }
    public final void setId(long id) {
        this.id = id;
    }
    
    private	String name;
    
    public final String getName() {
        // Returns an empty string instead of null, so callers can concatenate or compare the name
        // without a null check.
        return name == null ? "" : name;
    }
    public final void setName(String name) {
        this.name = name;
    }
    
    private	String title;
    
    public final String getTitle() {
        return title;
    }
    public final void setTitle(String title) {
        this.title = title;
    }
    
    private	long iconVersion;
    
    public final long getIconVersion() {
        return iconVersion;
    }

    public final void setIconVersion(long iconVersion) {
        this.iconVersion = iconVersion;
    }

    private	String config;
    
    public final String getConfig() {
        return config;
    }
    public final void setConfig(String config) {
        this.config = config;
        // Dropping the cached AppConfig forces the next getAppConfig call to parse the new string;
        // without this, every URL and menu method would keep using the old config.
        this.appConfig = null;
    }
    
    private	AppType	appType;
    
    /**
     * 应用程序的分类
     */
    public final AppType getAppType() {
        return appType;
    }
    public final void setAppType(AppType appType) {
        this.appType = appType;
    }
    
    private	SystemType systemType;
    
    public final SystemType getSystemType() {
        return systemType;
    }
    public final void setSystemType(SystemType systemType) {
        this.systemType = systemType;
    }
    
    private	boolean encrypted;
    
    public final boolean isEncrypted() {
        return encrypted;
    }
    public final void setEncrypted(boolean encrypted) { this.encrypted = encrypted; }
    
    public final String getPhotoURL(){
        String rootURL = LoginInformation.getInstance().appDriveUrl;
        // The separator is added only when it is missing, so a drive root of R or R/ both give
        // R/<id>/icon.png.
        if(!rootURL.endsWith("/")){
            rootURL += "/";
        }
        String iconURL = "";
        // Id -2 borrows the icon of the registry's moments push app when that id is positive;
        // otherwise the entry's own id is used, e.g. id 7 gives R/7/icon.png before signing.
        if(this.id == -2 && AppRegistry.getInstance().momentsPushAppId > 0) {
            iconURL = rootURL + AppRegistry.getInstance().momentsPushAppId + "/icon.png";
        }else{
            iconURL = rootURL + this.id + "/icon.png";
        }
        return LoginInformation.getInstance().signUrlWithGuid(iconURL,"icon.png");
    }
    
    public final String getPhoto(){
        // The key is built from id and iconVersion, e.g. id 7 with version 3 hashes "app_7_3", so
        // a new icon version yields a different result.
        String key = "app_" + this.id + "_" + this.iconVersion;
        return Md5.getMd5(key);
    }
    
    /**
     * 获取应用的首页地址<br/>
     * 判断应用URL类型,根据类型，判断应该打开远程URL地址か本地地址
     */
    public final String getDefaultURL(){
        String url = "";
        // A config without UrlType leaves urlType at NONE, and a null config leaves it null; this
        // line treats null as NONE, so both cases return an empty string.
        UrlType urlType = getAppConfig().urlType == null ? UrlType.NONE : getAppConfig().urlType;
        switch (urlType) {
        case NONE:
            url = "";
            break;
        case REMOTE:
            url = getAppConfig().url;
            break;
        case LOCAL:
            // Points at index.html inside the same folder isReady unpacks the zip into, so isReady
            // should have succeeded before this URL is loaded.
            url = "file:///" + getUnzipDirName() + "/index.html";
            break;

        default:
            break;
        }
        return url;
    }

    public final String getRootURL() {
    	if (getAppConfig().url != null && (getAppConfig().url.startsWith("http://") || getAppConfig().url.startsWith("https://"))) {

    		if (getAppConfig().url.endsWith("/"))
	    		return getAppConfig().url.substring(0, getAppConfig().url.length() - 1);
    		else
    		{
    			int pos = getAppConfig().url.lastIndexOf("/");
    			return getAppConfig().url.substring(0, pos);
    		}
    	}

    	// Any other url, including null or empty, maps to the local unpack folder.
    	String url = "file:///" + getUnzipDirName();
    	return url;
    }
    
    /**
     * Parsed view of the config string. The field defaults here are also what getAppConfig leaves
     * when keys are missing. The exceptions are url and urlType, which stay null when config
     * itself is null or yields no parse result.
     */
    public final class AppConfig{
        public UrlType urlType;
        /**
         * Package-private, so code outside the package reaches the address through getDefaultURL
         * or getRootURL.
         */
        String url;
        public boolean showInAppList = true;
        public boolean showCircle = true;
        public String backgroundColor = "#FFFFFF";
        /**
         * Set from Message.HideBottom; false when the Message object or that key is absent.
         */
        public boolean menuOnly;
        public AppTopMenu menu;
        /**
         * Top-level menus from Message.Menus, each with at most one level of subMenus; null unless
         * Message.Menus is present.
         */
        public List<AppMenu> menus;
    }
    
    public final class AppTopMenu {
    	public String title;
    	public String url;
    	
    }
    public final class AppMenu{
        public String name;
        public String key;
        public String url;
        /**
         * Stays null when the menu entry has no nested Menus array.
         */
        public	List<AppMenu> subMenus;
    }
    
    public enum AppType
	{
		WEB(0),
		SOFT(1),
		SECTION(2),
		SCAN(3),
		MOMENTS(4);

	   private int value = 0;

	   AppType(int value) {
	      this.value = value;
	   }

	   /**
	    * Maps stored integer codes back to constants; any unknown code falls back to WEB.
	    */
	   public static AppType valueOf(int value) {
	      switch (value) {
	         case 0: return WEB;
	         case 1: return SOFT;
	         case 2: return SECTION;
	         case 3: return SCAN;
	         case 4: return MOMENTS;
	         default: return WEB;
	      }
	   }

	   public final int value() {
	      return this.value;
	   }
	}
    
    public enum SystemType
    {
    	NORMAL(0),
        INTERNAL(1),
        COMPANY(2);

       private int value = 0;

       SystemType(int value) {
          this.value = value;
       }

       /**
        * Any unknown code falls back to NORMAL.
        */
       public static SystemType valueOf(int value) {
          switch (value) {
             case 0: return NORMAL;
             case 1: return INTERNAL;
             case 2: return COMPANY;
             default: return NORMAL;
          }
       }

       public final int value() {
          return this.value;
       }
    }

    /**
     * 应用程序URL类型<br/>
     * LOCAL本地应用<br>
     * REMOTE远程应用<br>
     * NONE无需启动<br>
     *
     */
    public enum UrlType
    {
       NONE(-1),
       REMOTE(0),
       LOCAL(1);

       private int value = 0;

       UrlType(int value) {
          this.value = value;
       }

       /**
        * Any unknown code gives NONE; this includes the -1 that getAppConfig passes when the
        * UrlType key is missing.
        */
       public static UrlType valueOf(int value) {
          switch (value) {
             case -1: return NONE;
             case 0: return REMOTE;
             case 1: return LOCAL;
             default: return NONE;
          }
       }

       public final int value() {
          return this.value;
       }
    }
    
    /**
     * Transient, so it is not serialized; a deserialized instance parses config again on its first
     * getAppConfig call.
     */
    private transient AppConfig appConfig;
    /**
     * 获取应用的配置<br/>
     * 根据config配置返回此应用的基本信息,主要包括:远程URL地址,本地URL地址,URL类型等<br/>
     * 也包含菜单配置
     */
    public final AppConfig getAppConfig(){
        // The config is parsed at most once per cached object; all URL methods call this
        // repeatedly and rely on the cache.
        if(appConfig == null){
            // Assigned before parsing, so a null config, a null parse result or a JSONException
            // each leave a cached object holding whatever was filled in so far.
            appConfig = new AppConfig();
            if(this.config == null){
            	return appConfig;
            }
            
            try{
            	JSONObject jsonObject = JSON.parseObject(this.config);
            	
            	if (jsonObject == null)
            		return appConfig;

            	appConfig.url = jsonObject.containsKey("Url") ? jsonObject.getString("Url") : "";
            	// A missing UrlType is passed as -1, which UrlType.valueOf turns into NONE.
            	appConfig.urlType = UrlType.valueOf(jsonObject.containsKey("UrlType") ? jsonObject.getIntValue("UrlType") : -1);
            	appConfig.showCircle = jsonObject.containsKey("Radius") ? jsonObject.getBoolean("Radius") : true;
            	appConfig.showInAppList = jsonObject.containsKey("Show") ? jsonObject.getBoolean("Show") : true;
            	appConfig.backgroundColor = jsonObject.containsKey("BgColor") ? jsonObject.getString("BgColor") : "#FFFFFF";

            	if (jsonObject.containsKey("Message"))
            	{
            		appConfig.menuOnly = jsonObject.getJSONObject("Message").containsKey("HideBottom") ? jsonObject.getJSONObject("Message").getBoolean("HideBottom") : false;

            		if(jsonObject.getJSONObject("Message").containsKey("Menus")){
		            	JSONArray menus = jsonObject.getJSONObject("Message").getJSONArray("Menus");
		            	appConfig.menus = new ArrayList<AppMenu>();
		            	// Each entry of Message.Menus becomes one AppMenu, and a nested Menus
		            	// array becomes its subMenus; deeper nesting is not read.
		            	for (int i = 0; i < menus.size(); ++i)
		            	{
		            		JSONObject menu = menus.getJSONObject(i);
		            		
		            		AppMenu m = getAppMenu(menu);
		            		appConfig.menus.add(m);
		            		if(menu.containsKey("Menus")){
		            			m.subMenus = new ArrayList<AppMenu>();
		            			JSONArray jsonArray = menu.getJSONArray("Menus");
		            			for(int j = 0;j < jsonArray.size();++j){
		            				JSONObject subMenu = jsonArray.getJSONObject(j);
		            				AppMenu subM = getAppMenu(subMenu);
		            			    m.subMenus.add(subM);
		            			}
		            			
		            		}
		            	}
            		}
            	}
            	else
            	{
            		// Without a Message object the app has no bottom menus and is not menu-only.
            		appConfig.menuOnly = false;
            		appConfig.menus = null;
            	}
            	
            	// menu stays null when "TopMenu" is absent.
            	if(jsonObject.containsKey("TopMenu")){
            		appConfig.menu = new AppTopMenu();
            		appConfig.menu.title = jsonObject.getJSONObject("TopMenu").containsKey("Text") ? jsonObject.getJSONObject("TopMenu").getString("Text") : "";
            		appConfig.menu.url = jsonObject.getJSONObject("TopMenu").containsKey("Url") ? jsonObject.getJSONObject("TopMenu").getString("Url") : "";
            	}
            }catch(JSONException jex){
            	jex.printStackTrace();
            }

        }
        return appConfig;
    }
       
    /**
     * A missing Name, Key or Url becomes an empty string rather than null.
     */
    private AppMenu getAppMenu(JSONObject jsonObject) throws JSONException{
    	AppMenu appMenu = new AppMenu();
		appMenu.name = jsonObject.containsKey("Name") ? jsonObject.getString("Name") : "";
		appMenu.key = jsonObject.containsKey("Key") ? jsonObject.getString("Key") : "";
		appMenu.url = jsonObject.containsKey("Url") ? jsonObject.getString("Url") : "";
		return appMenu;
	}
    /**
     * 应用程序的压缩文件名
     */
    private String zipFileName() {
    	// Named after the MD5 of the configured url, so a changed url points to a new archive name
    	// instead of an earlier download.
    	String md5 = Md5.getMd5(getAppConfig().url);
        String zipFileName = md5 + ".zip";
        return zipFileName;
    }
    /**
     * 应用程序zip文件解压目录
     */
    public final String getUnzipDirName(){
    	String md5 = Md5.getMd5(getAppConfig().url);

        // The folder sits in the app's cache directory and is named by the same url hash as the
        // archive, e.g. <appDir>/<md5(url)>.
        final String key = FileCache.getInstance().getAppDir(getId())+"/"+md5;
        return key;
    }
    
    /**
     * 判断文件是否准备好
     * 判断zip文件是否存在 <br/> 
     * 判断是否已解压(根据文件夹的最后一次更新时间)<br/>
     */
    public final boolean isReady(){
    	
    	// Remote apps need no local files: a REMOTE type, or any url starting with http or https
    	// in any letter case, is ready at once.
    	if(getAppConfig().urlType == UrlType.REMOTE || (getAppConfig().url != null && (getAppConfig().url.toLowerCase().startsWith("http://") || getAppConfig().url.toLowerCase().startsWith("https://")))){
            return true;
    	}
        
        // 判断Zip是否存在
        if(!new File(FileCache.getInstance().getAppFilePath(getId(), zipFileName())).exists()){
            return false;
        }

        // 如果存在就解压
        File zipFile = new File(FileCache.getInstance().getAppFilePath(getId(), zipFileName()));
        if(zipFile.isFile() && zipFile.exists()){
            // Five minutes in milliseconds: even an unchanged folder is unpacked again once this
            // much uptime has passed since the last unpack.
            final long CHECK_INTERVAL = 5 * 60 * 1000;
            try{
                File unzipDir = new File(getUnzipDirName());
                // Unpacks when the folder is missing, when its timestamp differs from the recorded
                // one, or when the interval has passed; while lastModified is still -1, the first
                // call on an existing folder unpacks.
                if(!unzipDir.isDirectory() || !unzipDir.exists() || unzipDir.lastModified() != lastModified 
                        || (SystemClock.elapsedRealtime()-lastUnzipTime >= CHECK_INTERVAL)){
                    // not exist, or modified
                    FileUtils.deleteRecursively(unzipDir);
                    Logger2.logDebug("App is ready", this.getName() + " id=" + this.getId() + " " + lastUnzipTime + " " + lastModified + " " + unzipDir.lastModified());
                    // The old contents are deleted first so that files removed from the archive do
                    // not linger; the target path is passed with a trailing slash.
                    ZipUtils.unzip(zipFile.getAbsolutePath(),unzipDir.getAbsolutePath()+"/");
                    // Both stamps are taken after unpacking, so the recorded lastModified matches
                    // the freshly written folder and the next call within five minutes skips the
                    // work.
                    lastUnzipTime = SystemClock.elapsedRealtime();
                    lastModified = unzipDir.lastModified();
                }
            }catch(IOException e){
                e.printStackTrace();
                // A failed delete or unpack reports not ready, and both stamps keep their previous
                // values.
                return false;
            }
            return true;
        }else{
            return false;
        }
    }

    public final String getZipUrl()
    {
    	// Keeps only the file name of the configured url and rebuilds the address under the drive
    	// root, e.g. a url ending in pkg.zip with id 7 gives <root>/7/mobile/pkg.zip before
    	// signing.
    	String fileName = FileUtils.getFileName(getAppConfig().url);
    	
    	String base = LoginInformation.getInstance().appDriveUrl;
    	String ZipUrl = base+"/"+String.valueOf(getId())+"/"+"mobile"+"/"+fileName;
    	
    	ZipUrl = LoginInformation.getInstance().signUrlWithGuid(ZipUrl,fileName);
    	return ZipUrl;
    }
    
    public final void downloadZip(DownloadManager.DownloadCallback callback){
        // Saves to the same path that isReady checks, keyed by the app id as a string, so a
        // finished download lets the next isReady call unpack it.
        DownloadManager.getInstance().download(String.valueOf(getId()), FileCache.getInstance().getAppFilePath(getId(), zipFileName()), DownloadManager.DownloadType.APP, callback);
    }
}
