/*
 * Checks how an app entry's Config JSON becomes an AppInfo's page URL, menus and look, and how
 * URLs and readiness follow for an app whose page is a URL and for an app shipped as a zip
 * package. Every entry is made as a JSON object and read through AppRegistry.fromJson, the same
 * reading the app list uses. The package tests depend on the path FileCache gives for an app's
 * files and on the app drive URL held by the LoginInformation singleton.
 */
package com.beltatra.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.AppRegistry;
import com.beltatra.api.LoginInformation;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.Md5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppInfoTest {

    /** An app entry of the server's app list, read as AppRegistry reads it. */
    private AppInfo app(long id, String config) {
        JSONObject json = new JSONObject();
        json.put("ID", id);
        json.put("Name", "审批");
        json.put("IconVer", 3);
        json.put("AppType", 0);
        json.put("SystemType", 0);
        // Config is stored as a JSON string inside the entry and may be null, as the last test
        // passes.
        json.put("Config", config);
        return AppRegistry.fromJson(json);
    }

    @Test
    public void theAppConfigGivesItsPageMenusAndLook() {
        // UrlType 0 reads as REMOTE, Radius false turns off showCircle, Show false hides the app
        // from the list, Message.HideBottom sets menuOnly and TopMenu becomes the single top menu.
        AppInfo app = app(7, "{\"Url\":\"http://127.0.0.1:18080/apps/7/index.html\",\"UrlType\":0,\"Radius\":false,\"Show\":false,"
                + "\"BgColor\":\"#112233\",\"Message\":{\"HideBottom\":true,\"Menus\":[{\"Name\":\"A\",\"Key\":\"a\"},"
                + "{\"Name\":\"B\",\"Menus\":[{\"Name\":\"B1\",\"Url\":\"http://b1\"}]}]},\"TopMenu\":{\"Text\":\"记录\",\"Url\":\"http://t\"}}");
        AppInfo.AppConfig config = app.getAppConfig();
        assertEquals(AppInfo.UrlType.REMOTE, config.urlType);
        assertFalse(config.showCircle);
        assertFalse(config.showInAppList);
        assertEquals("#112233", config.backgroundColor);
        assertTrue(config.menuOnly);
        assertEquals("a", config.menus.get(0).key);
        // A menu with no Menus of its own has null subMenus rather than an empty list.
        assertNull(config.menus.get(0).subMenus);
        assertEquals("http://b1", config.menus.get(1).subMenus.get(0).url);
        assertEquals("记录", config.menu.title);
        assertEquals("http://127.0.0.1:18080/apps/7/index.html", app.getDefaultURL());
        // The root URL drops the last path segment of the default URL: ".../apps/7/index.html"
        // gives ".../apps/7".
        assertEquals("http://127.0.0.1:18080/apps/7", app.getRootURL());
        // An app with a URL page is ready without anything downloaded.
        assertTrue(app.isReady());

        // An empty Config gives the defaults: UrlType NONE, a circle shown, a white background, no
        // top menu and no page URL.
        AppInfo plain = app(8, "{}");
        assertEquals(AppInfo.UrlType.NONE, plain.getAppConfig().urlType);
        assertTrue(plain.getAppConfig().showCircle);
        assertEquals("#FFFFFF", plain.getAppConfig().backgroundColor);
        assertNull(plain.getAppConfig().menu);
        assertEquals("", plain.getDefaultURL());
        // setConfig replaces the config after construction, and the default URL follows the new
        // one.
        plain.setConfig("{\"UrlType\":0,\"Url\":\"http://x/\"}");
        assertEquals("http://x/", plain.getDefaultURL());
    }

    @Test
    public void aLocalAppIsReadyOnceItsPackageIsDownloadedAndUnpacked() throws Exception {
        AppInfo app = app(93009, "{\"Url\":\"pkg.zip\",\"UrlType\":1}");
        // A package app (UrlType 1) is not ready while its package file is absent.
        assertFalse(app.isReady());

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(
                FileCache.getInstance().getAppFilePath(93009, Md5.getMd5("pkg.zip") + ".zip")));
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write("<html></html>".getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();

        // Once the zip is there, isReady unpacks it, as the next line shows: index.html then lies
        // in the unzip directory.
        assertTrue(app.isReady());
        assertTrue(new File(app.getUnzipDirName(), "index.html").isFile());
        assertEquals("file:///" + app.getUnzipDirName() + "/index.html", app.getDefaultURL());
        assertEquals("file:///" + app.getUnzipDirName(), app.getRootURL());
    }

    @Test
    public void theIconAndPackageAreFetchedFromTheAppDrive() {
        LoginInformation.getInstance().appDriveUrl = "http://127.0.0.1:18080/apps";
        AppInfo app = app(9, "{\"Url\":\"files/pkg.zip\",\"UrlType\":1}");
        assertTrue(app.getPhotoURL().startsWith("http://127.0.0.1:18080/apps/9/icon.png?tokenID="));
        // Only the file name of Url is kept: "files/pkg.zip" is fetched from
        // "<drive>/9/mobile/pkg.zip", with the token added as a query parameter.
        assertTrue(app.getZipUrl().startsWith("http://127.0.0.1:18080/apps/9/mobile/pkg.zip?tokenID="));
        String icon = app.getPhoto();
        app.setIconVersion(4);
        // A new icon version changes what getPhoto returns, so an icon fetched for an older
        // version is not reused.
        assertNotEquals(icon, app.getPhoto());
    }

    @Test
    public void anAppWithoutConfigHasNoPageAndIsNotReady() {
        // A null Config leaves the app with no page and not ready.
        AppInfo app = app(94, null);
        assertEquals("", app.getDefaultURL());
        assertFalse(app.isReady());
    }
}
