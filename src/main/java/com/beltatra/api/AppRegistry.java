/*
 * Keeps one shared registry of the user's app list, subscribed apps and two per-app badge maps,
 * fetched from the server by version number and saved per user and server. refreshApps and
 * refreshSubscriptions send the stored version as "Ver": a reply with the same Ver changes
 * nothing, and otherwise the list is replaced, the version advanced and the listener told.
 * refreshApps then calls refreshBadges for the new id list. getBadge reads the plain badges map
 * first and falls back to the JSON entries in apiBadges. saveState and loadState move the four
 * collections through serialized files named by userScopedFileName and the versions through
 * SharedPreferences. The context field must be set before getMomentsApp, getPhoto or either state
 * method runs.
 */
package com.beltatra.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.message.AppInfo;
import com.beltatra.message.ManifestMeta;
import com.beltatra.utils.Logger2;
import com.beltatra.utils.Md5;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import vos.hs.R;

public final class AppRegistry {

    /**
     * Fixed app ids. getMomentsApp builds the -2 entry locally, getVisibleApps hides 196 and 197
     * unless isAll is true, and refreshApps downloads the zip of app 197 when it is not ready.
     */
    public static final long SYSTEM_APP_ID_SCAN_QR = -1;
    public static final long SYSTEM_APP_ID_MOMENTS = -2;
    public static final long SYSTEM_APP_ID_NEW_TEAM = 196;
    public static final long SYSTEM_APP_ID_NEW_FRIEND = 197;

    /**
     * Preference keys for the versions and the moments push app id, plus file-name suffixes that
     * userScopedFileName prefixes with the server hash and user id.
     */
    private static final String STATE_APP_LIST_VERSION = "appsListVersion";
    private static final String STATE_APP_BADGES_VERSION = "appsBadgesVersion";
    private static final String STATE_SUBSCRIPTIONS_VERSION = "subscriptionsVersion";
    private static final String STATE_APPS_FILENAME = "apps.bin";
    private static final String STATE_BADGES_FILENAME = "badges.bin";
    private static final String STATE_APP_MOMENT_PUSH_APP_ID = "appsMomentPushAppId";
    private static final String STATE_SUBSCRIPTIONS_FILENAME = "subscriptions.bin";
    private static final String STATE_API_BADGES_FILENAME = "apiBadges.bin";

    /**
     * Created eagerly with the class; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static AppRegistry instance = new AppRegistry();

    /**
     * These versions are sent as "Ver" and compared with the reply's "Ver"; -1 is the value the
     * code uses to ask for a full reply. They stay 0 until loadState reads them.
     */
    public long appsListVersion;
    public long subscriptionsVersion;
    public long appBadgesVersion;
    /**
     * When this is 0 or more, getMomentsApp copies name, icon version and config from the app with
     * this id; loadState defaults it to -1, which skips the copy.
     */
    public long momentsPushAppId;
    public ArrayList<AppInfo> apps = new ArrayList<>();
    public ArrayList<AppInfo> subscriptions = new ArrayList<>();
    /**
     * Values are JSON object strings holding "badge", "photo_type" and either "photo" or
     * "open_id". refreshBadges replaces the whole map, and setBadgeAndNotify merges into one
     * entry.
     */
    public HashMap<Long, String> apiBadges = new HashMap<>();
    /**
     * Plain badge text per app id, filled by GetAppBadges or setBadge; setBadgeAndNotify never
     * stores an empty string here. loadState may set it to null briefly before replacing it with
     * an empty map.
     */
    private HashMap<Long, String> badges = new HashMap<>();
    /**
     * Read by getMomentsApp, getPhoto and userScopedFileName, so the caller sets it before any of
     * them runs.
     */
    public Context context;
    /**
     * Built on the first getMomentsApp call and reused after that, so later overlays change the
     * same object.
     */
    private AppInfo momentsApp;

    public AppInfo defaultApp;
    /**
     * Single listener, null-checked before every call; the refresh methods call it from inside the
     * ApiHelper response callbacks.
     */
    public AppsListener listener;

    /**
     * onAppsChanged follows a list replacement, onBadgesChanged follows any badge update, and
     * onAppChanged fires for each app in apps whose badge string differs from the previous map.
     */
    public interface AppsListener {
        void onAppsChanged();
        void onBadgesChanged();
        void onAppChanged(AppInfo app);
    }

    public static AppRegistry getInstance() {
        return instance;
    }

    private AppRegistry() {
    }

    /**
     * The first call reads the name and title from string resources. Every call then overlays
     * name, icon version and config from the momentsPushAppId app when findApp finds it, while the
     * title stays the resource string. Because the object is cached, a value copied once stays
     * even if the app later disappears.
     */
    public final AppInfo getMomentsApp() {
        if (momentsApp == null) {
            momentsApp = new AppInfo();
            momentsApp.setId(SYSTEM_APP_ID_MOMENTS);
            momentsApp.setName(context.getString(R.string.app_moments_name));
            momentsApp.setTitle(context.getString(R.string.app_moments_tag));
            momentsApp.setIconVersion(0);
        }
        if (momentsPushAppId >= 0) {
            AppInfo app = findApp(momentsPushAppId);
            if (app != null) {
                momentsApp.setName(app.getName());
                momentsApp.setIconVersion(app.getIconVersion());
                momentsApp.setConfig(app.getConfig());
            }
        }
        return momentsApp;
    }

    /**
     * Writes the same keys fromJson reads, with both enums written through value(), so a round
     * trip keeps every field shown here.
     */
    public static String toJsonString(AppInfo app) {
        JSONObject json = new JSONObject();
        json.put("ID", app.getId());
        json.put("Name", app.getName());
        json.put("Title", app.getTitle());
        json.put("IconVer", app.getIconVersion());
        json.put("AppType", app.getAppType().value());
        json.put("SystemType", app.getSystemType().value());
        json.put("Encrypted", app.isEncrypted());
        json.put("Config", app.getConfig());
        return json.toJSONString();
    }

    /**
     * "Title" and "Encrypted" are optional and default to "" and false. The other keys are read
     * directly. A JSONException yields null, and the refresh loops skip null entries.
     */
    public static AppInfo fromJson(JSONObject json) {
        AppInfo app = new AppInfo();
        try {
            app.setId(json.getLong("ID"));
            app.setName(json.getString("Name"));
            app.setTitle(json.containsKey("Title") ? json.getString("Title") : "");
            app.setIconVersion(json.getLong("IconVer"));
            app.setAppType(AppInfo.AppType.valueOf(json.getIntValue("AppType")));
            app.setSystemType(AppInfo.SystemType.valueOf(json.getIntValue("SystemType")));
            app.setEncrypted(json.containsKey("Encrypted") ? json.getBoolean("Encrypted") : false);
            app.setConfig(json.getString("Config"));
            return app;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds a new list in the order of apps on every call. With isAll true nothing is filtered;
     * otherwise only the new-friend and new-team system apps are dropped.
     */
    public final ArrayList<AppInfo> getVisibleApps(Boolean isAll) {
        ArrayList<AppInfo> visibleApps = new ArrayList<>();
        for (AppInfo app : apps) {
            if (isAll || (app.getId() != SYSTEM_APP_ID_NEW_FRIEND && app.getId() != SYSTEM_APP_ID_NEW_TEAM)) {
                visibleApps.add(app);
            }
        }
        return visibleApps;
    }

    /**
     * contains compares with AppInfo.equals, so the result depends on how that class defines
     * equality and not only on the id.
     */
    public final boolean isSubscribed(AppInfo app) {
        return app != null && subscriptions.contains(app);
    }

    /**
     * Searches apps before subscriptions, so an id present in both returns the apps entry; an
     * unknown id returns null.
     */
    public final AppInfo findApp(long appId) {
        for (AppInfo app : apps) {
            if (app.getId() == appId)
                return app;
        }
        for (AppInfo app : subscriptions) {
            if (app.getId() == appId)
                return app;
        }
        return null;
    }

    /**
     * A non-empty entry in badges wins. Otherwise the "badge" field of the apiBadges JSON is used,
     * with "." turned into a single space; for example {"badge":"."} gives " " and {"badge":"5"}
     * gives "5". It returns "" when neither map has text.
     */
    public final String getBadge(AppInfo app) {
        String s = "";
        if (badges == null || !badges.containsKey(app.getId()) || badges.get(app.getId()).length() <= 0) {
            JSONObject json;
            if (apiBadges != null && apiBadges.containsKey(app.getId())
                    && (json = JSON.parseObject(apiBadges.get(app.getId()))) != null
                    && json.containsKey("badge") && json.getString("badge").length() > 0) {
                s = json.getString("badge").equals(".") ? " " : json.getString("badge");
            }
        } else s = badges.get(app.getId());
        return s;
    }

    /**
     * photo_type 0 means "photo" is used as given. 1 means "open_id" is resolved through
     * OnlineUserManager. Any other value, including the -1 set when no photo is given, yields "".
     */
    public final String getPhoto(AppInfo app) {
        String s = "";
        JSONObject json;
        if (apiBadges != null && apiBadges.containsKey(app.getId())) {
            json = JSON.parseObject(apiBadges.get(app.getId()));
            if (json != null && json.containsKey("photo_type")) {
                if (json.getInteger("photo_type") == 0) {
                    s = json.getString("photo");
                } else if (json.getInteger("photo_type") == 1) {
                    context.getApplicationContext();
                    IMClientApplication.getOnlineUserManager();
                    s = OnlineUserManager.loadContact(json.getString("open_id"), true).getPhotoUrl(context, false);
                }
            }
        }
        return s;
    }

    /**
     * Same as setBadgeAndNotify with notification on.
     */
    public final void setBadge(AppInfo app, String badge, String photo, boolean isDirectPhoto) {
        setBadgeAndNotify(app, badge, photo, isDirectPhoto, true);
    }

    /**
     * Updates both maps for one app. The apiBadges entry is parsed and overwritten field by field,
     * so an older "photo" or "open_id" key stays when photo_type changes. For example,
     * setBadge(app, "3", "u1", false) stores "3" in badges and
     * {"badge":"3","photo_type":1,"open_id":"u1"} in apiBadges.
     */
    public final void setBadgeAndNotify(AppInfo app, String badge, String photo, boolean isDirectPhoto, boolean notifyListener) {
        if (badges == null) {
            badges = new HashMap<>();
        }
        // An empty badge removes the plain entry, so getBadge falls back to apiBadges, whose
        // "badge" is set to "" just below, and returns "".
        if (badge.length() > 0) {
            badges.put(app.getId(), badge);
        } else if (badges.containsKey(app.getId())) {
            badges.remove(app.getId());
        }

        if (null == apiBadges) {
            apiBadges = new HashMap<>();
        }
        JSONObject badgeJson;
        if (apiBadges.containsKey(app.getId())) {
            badgeJson = JSON.parseObject(apiBadges.get(app.getId()));
        } else {
            badgeJson = new JSONObject();
        }
        badgeJson.put("badge", badge);
        // photo_type -1 marks "no photo", which getPhoto turns into "" even if an old photo or
        // open_id key is still in the JSON.
        if (photo == null || photo.length() == 0) {
            badgeJson.put("photo_type", -1);
        } else {
            if (isDirectPhoto) {
                badgeJson.put("photo_type", 0);
                badgeJson.put("photo", photo);
            } else {
                badgeJson.put("photo_type", 1);
                badgeJson.put("open_id", photo);
            }
        }
        apiBadges.put(app.getId(), badgeJson.toJSONString());

        if (notifyListener && listener != null) {
            listener.onBadgesChanged();
        }
    }

    /**
     * Sends the ids of all current apps as a JSON array string under "AppIDs". The reply maps id
     * strings to badge JSON and replaces apiBadges whole, so an app missing from the reply loses
     * its entry.
     */
    public final void refreshBadges() {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        JSONArray array = new JSONArray();
        for (AppInfo app : apps) {
            array.add(app.getId());
        }
        params.put("AppIDs", array.toJSONString());

        ApiHelper.getInstance().addRequest("/api/App/GetBadges", params, true, false, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean success, int code, JSONObject json) {
                if (success && json != null) {
                    Logger2.logInfo("GetBadges", json.toString());
                    try {
                        // keep the previous badges to detect changes
                        HashMap<Long, String> old = apiBadges;
                        // update
                        apiBadges = new HashMap<Long, String>();
                        // Each key must be a decimal app id for Long.parseLong, and each value is
                        // kept as the raw JSON string that getBadge and getPhoto parse later.
                        for (String id : json.keySet()) {
                            apiBadges.put(Long.parseLong(id), json.getString(id));
                        }
                        // notify UI
                        if (old != null && old.size() > 0) {
                            for (AppInfo app : apps) {
                                // A missing entry counts as "", so an app that gains or loses an
                                // entry is reported as changed. The comparison is on the whole
                                // JSON string, so a change in photo alone also counts.
                                String badge1 = old.containsKey(app.getId()) ? old.get(app.getId()) : "";
                                String badge2 = apiBadges.containsKey(app.getId()) ? apiBadges.get(app.getId()) : "";
                                if (!badge1.equals(badge2) && listener != null) {
                                    listener.onAppChanged(app);
                                }
                            }
                        }
                        if (listener != null) {
                            listener.onBadgesChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Sends appBadgesVersion. A reply with the same Ver returns early and keeps badges. Otherwise
     * badges is rebuilt from the "Badges" object, or left empty when that key is absent, and the
     * listener is told.
     */
    public final void refreshAppBadges() {
        HashMap<String, Object> params = new HashMap<String, Object>(1);
        params.put("Ver", appBadgesVersion);
        ApiHelper.getInstance().addRequest("/api/User/GetAppBadges", params, true, false, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean success, int code, JSONObject json) {
                if (success && json != null) {
                    Logger2.logInfo("GetAppBadges", json.toString());
                    try {
                        long ver = json.getLong("Ver");
                        if (ver == AppRegistry.this.appBadgesVersion) {
                            // ALL UP-TO-DATE
                            return true;
                        }
                        // keep the previous badges to detect changes
                        HashMap<Long, String> old = badges;
                        // update
                        badges = new HashMap<Long, String>();
                        if (json.containsKey("Badges")) {
                            JSONObject badgesJson = json.getJSONObject("Badges");
                            for (String id : badgesJson.keySet()) {
                                badges.put(Long.parseLong(id), badgesJson.getString(id));
                            }
                        }
                        // notify UI
                        if (old != null && old.size() > 0) {
                            for (AppInfo app : apps) {
                                String badge1 = old.containsKey(app.getId()) ? old.get(app.getId()) : "";
                                String badge2 = badges.containsKey(app.getId()) ? badges.get(app.getId()) : "";
                                if (!badge1.equals(badge2)) {
                                    if (listener != null) {
                                        listener.onAppChanged(app);
                                    }
                                }
                            }
                        }
                        // The version is advanced only after the map is rebuilt; if parsing throws
                        // first, the old version stays and the next call asks again.
                        appBadgesVersion = ver;
                        if (listener != null) {
                            listener.onBadgesChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * forceUpdate resets the version to -1, so the reply's Ver differs unless the server itself
     * answers -1, and forceUpdate is also passed on to ApiHelper.addRequest.
     */
    public final void refreshSubscriptions(boolean forceUpdate) {
        if (forceUpdate) {
            subscriptionsVersion = -1;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Ver", subscriptionsVersion);
        ApiHelper.getInstance().addRequest("/api/User/GetSubscriptions", params, true, forceUpdate, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean success, int code, JSONObject json) {
                if (success && json != null) {
                    Logger2.logInfo("GetSubscriptions", json.toString());

                    // The preference lock covers the whole replacement, and the finally block
                    // releases it on the early up-to-date return and on parse errors as well.
                    AppPreferenceManager.getInstance().lock();
                    try {
                        long ver = json.getLong("Ver");
                        if (ver == subscriptionsVersion) {
                            // ALL UP-TO-DATE
                            return true;
                        }
                        // Without an "Apps" key both the list and the version stay as they were.
                        // With it, the list is cleared first, so entries that fromJson rejects are
                        // simply gone.
                        if (json.containsKey("Apps")) {
                            JSONArray jsonApps = json.getJSONArray("Apps");
                            subscriptions.clear();
                            for (int i = 0; i < jsonApps.size(); i++) {
                                AppInfo app = fromJson(jsonApps.getJSONObject(i));
                                if (app != null) {
                                    subscriptions.add(app);
                                }
                            }
                            subscriptionsVersion = ver;
                            if (listener != null) {
                                listener.onAppsChanged();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        AppPreferenceManager.getInstance().unlock();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Follows the refreshSubscriptions pattern with an extra "LocalVersion" parameter, and after a
     * replacement it also starts a zip download for the new-friend app and refetches badges.
     */
    public final void refreshApps(boolean forceUpdate) {
        if (forceUpdate) {
            appsListVersion = -1;
        }
        HashMap<String, Object> params = new HashMap<String, Object>(2);
        params.put("Ver", appsListVersion);
        params.put("LocalVersion", 2);
        ApiHelper.getInstance().addRequest("/api/User/GetApps", params, true, forceUpdate, new ApiHelper.ResponseCallback() {
            @Override
            public boolean onResult(boolean success, int code, JSONObject json) {
                if (success && json != null) {
                    Logger2.logInfo("GetApps", json.toString());

                    // unlock runs in the finally block, so it also runs on the early "up to date"
                    // return and on parse errors.
                    AppPreferenceManager.getInstance().lock();
                    try {
                        long ver = json.getLong("Ver");
                        if (ver == appsListVersion) {
                            // ALL UP-TO-DATE
                            return true;
                        }
                        if (json.containsKey("Apps")) {
                            JSONArray jsonApps = json.getJSONArray("Apps");
                            apps.clear();
                            for (int i = 0; i < jsonApps.size(); i++) {
                                AppInfo app = fromJson(jsonApps.getJSONObject(i));
                                if (app != null) {
                                    apps.add(app);
                                }

                                // Only the new-friend system app is downloaded here, and only when
                                // isReady reports it is not ready; the download gets a null
                                // argument.
                                if (app != null && app.getId() == SYSTEM_APP_ID_NEW_FRIEND && !app.isReady()) {
                                    app.downloadZip(null);
                                }
                            }
                            appsListVersion = ver;
                            if (listener != null) {
                                listener.onAppsChanged();
                            }
                            // Runs after apps is replaced because refreshBadges sends the ids of
                            // the current apps.
                            refreshBadges();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        AppPreferenceManager.getInstance().unlock();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Builds "<md5 of loginServer_apiServer>_<userId>_<stateName>", for example
     * "<hash>_42_apps.bin" for user 42. Another user or another server pair therefore reads and
     * writes different files. It uses the context field, not a method parameter.
     */
    private String userScopedFileName(String stateName) {
        String server = ManifestMeta.getLoginServerUrl(context);
        String apiServer = ApiHelper.getInstance().serverUrl;
        String ex = Md5.hash(server + "_" + apiServer);
        ex += "_" + LoginInformation.getInstance().userId + "_" + stateName;
        return ex;
    }

    /**
     * Each of the four files is written on its own, so one failure does not stop the rest. A
     * failed apps or badges write sets that version to -1, and because the versions go into
     * preferences afterwards, the next load asks for a full reply. The result is true on every
     * path that returns.
     */
    public final boolean saveState(SharedPreferences sp, Context context) {
        try {
            FileOutputStream fos = context.openFileOutput(userScopedFileName(STATE_APPS_FILENAME), Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(apps);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            appsListVersion = -1;
        }
        try {
            FileOutputStream fos = context.openFileOutput(userScopedFileName(STATE_BADGES_FILENAME), Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(badges);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            appBadgesVersion = -1;
        }
        // A failed apiBadges or subscriptions write leaves the versions untouched.
        try {
            FileOutputStream fos = context.openFileOutput(userScopedFileName(STATE_API_BADGES_FILENAME), Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(apiBadges);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // do not change
        }
        try {
            FileOutputStream fos = context.openFileOutput(userScopedFileName(STATE_SUBSCRIPTIONS_FILENAME), Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(subscriptions);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // do not change
        }
        // Written after the files so that any version reset by a failed write above is the one
        // saved; commit writes synchronously.
        SharedPreferences.Editor sps = sp.edit();
        sps.putLong(STATE_APP_LIST_VERSION, appsListVersion);
        sps.putLong(STATE_SUBSCRIPTIONS_VERSION, subscriptionsVersion);
        sps.putLong(STATE_APP_BADGES_VERSION, appBadgesVersion);
        sps.putLong(STATE_APP_MOMENT_PUSH_APP_ID, momentsPushAppId);
        sps.commit();
        return true;
    }

    public final boolean loadState(SharedPreferences sp, Context context) {
        // Versions are read from preferences before the files, so a list that cannot be read sets
        // its version to -1 below and the next fetch returns it whole.
        appsListVersion = sp.getLong(STATE_APP_LIST_VERSION, -1);
        appBadgesVersion = sp.getLong(STATE_APP_BADGES_VERSION, -1);
        subscriptionsVersion = sp.getLong(STATE_SUBSCRIPTIONS_VERSION, -1);
        momentsPushAppId = sp.getLong(STATE_APP_MOMENT_PUSH_APP_ID, -1);
        // Pass 0 reads the server-scoped file and pass 1 the older "<userId>_<name>" file. break
        // ends the loop on the first success, so the old file is read only when the scoped one
        // fails.
        for (int i=0; i<=1; i++) {
            try {
                FileInputStream fis;
                if (i == 1) {
                    // load old data
                    fis = context.openFileInput(LoginInformation.getInstance().userId + "_" + STATE_APPS_FILENAME);
                } else {
                    fis = context.openFileInput(userScopedFileName(STATE_APPS_FILENAME));
                }
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    // The cast is unchecked; the file must hold what saveState wrote for apps.
                    apps = (ArrayList<AppInfo>) ois.readObject();
                } finally {
                    fis.close();
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.logToFile(context, "Apps loadState", e.toString());
                // Only a failure of both passes resets the versions. The apps field keeps whatever
                // it held before, because the failed read never assigns it.
                if (i > 0) {
                    appsListVersion = -1;
                    appBadgesVersion = -1;
                }
            }
        }
        for (int i=0; i<= 1; i++) {
            try {
                FileInputStream fis;
                if (i == 1) {
                    fis = context.openFileInput(LoginInformation.getInstance().userId + "_" + STATE_BADGES_FILENAME);
                } else {
                    fis = context.openFileInput(userScopedFileName(STATE_BADGES_FILENAME));
                }
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    badges = (HashMap<Long, String>) ois.readObject();
                } finally {
                    fis.close();
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                if (i > 0) {
                    // Null here is turned into an empty map with version -1 after the loops.
                    badges = null;
                }
            }
        }
        for (int i=0; i<= 1; i++) {
            try {
                FileInputStream fis;
                if (i == 1) {
                    fis = context.openFileInput(LoginInformation.getInstance().userId + "_" + STATE_API_BADGES_FILENAME);
                } else {
                    fis = context.openFileInput(userScopedFileName(STATE_API_BADGES_FILENAME));
                }
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    apiBadges = (HashMap<Long, String>) ois.readObject();
                } finally {
                    fis.close();
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                if (i > 0) {
                    // Becomes an empty map below without touching any version, since apiBadges has
                    // none.
                    apiBadges = null;
                }
            }
        }
        for (int i=0; i<= 1; i++) {
            try {
                FileInputStream fis;
                if (i == 1) {
                    fis = context.openFileInput(LoginInformation.getInstance().userId + "_" + STATE_SUBSCRIPTIONS_FILENAME);
                } else {
                    fis = context.openFileInput(userScopedFileName(STATE_SUBSCRIPTIONS_FILENAME));
                }
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    subscriptions = (ArrayList<AppInfo>) ois.readObject();
                } finally {
                    fis.close();
                }
                break;
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.logToFile(context, "subscriptions loadState", e.toString());
                // Both subscription files failed, so the next GetSubscriptions call is sent with
                // -1.
                if (i > 0) {
                    subscriptionsVersion = -1;
                }
            }
        }
        // With no badge cache, the stored version is discarded and the next GetAppBadges call
        // returns a full set.
        if (badges == null) {
            badges = new HashMap<>();
            appBadgesVersion = -1;
        }
        if (apiBadges == null) {
            apiBadges = new HashMap<>();
            // do not change
        }
        // readObject can return null when null was stored, so each list is made non-null before
        // the refresh and lookup methods iterate it.
        if (apps == null) {
            apps = new ArrayList<>();
        }
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
        }
        return true;
    }
}
