/*
 * Turns one cached card reply into typed field groups, tabs and an action for display. setInfo is
 * the entry point: it resets every parsed part, then reads the top-level Groups, each Tab's own
 * Groups through the same parseGroups, then Action and Properties. The getters hand back the
 * stored lists themselves. setInfo does not touch updateTime, orgShowFirst, onlineTime or
 * onlineTimeGetDate.
 */
package com.beltatra.message;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The profile card of a team (/api/Team/GetMobileCardTeamInfo) or of a user
 * (/api/User/GetMobileCardUserInfo, plus its online time from /api/User/GetOnlineTime). info is
 * the whole reply, cached with its version and fetch time:
 * <pre>
 * {"InfoVer":3,
 *  "Groups":[{"Title":"联系方式","Fields":[{"Type":"Tel","Title":"手机","Value":"13800000000"}]}],
 *  "Tabs":[{"Title":"简介","Groups":[...]}],
 *  "Action":{"Title":"主页","Url":"http://..."},
 *  "Properties":{"OrgShowPosition":1}}
 * </pre>
 * A field has Type (Normal, Tel, Email, Level, Id, Location, QR or Custom), for Custom a
 * CustomType (Text, Image or Button) and a Url, and Title and Value. Every key is optional.
 */
public final class TeamCard {
	/**
	 * 0 or -1: no card loaded yet.
	 */
	public long infoVersion;
	public Date updateTime;
	public JSONObject info;
	public JSONObject properties;
	public boolean orgShowFirst;
	public int onlineTime;
	public Date onlineTimeGetDate;
	private List<FieldGroup> groups = new ArrayList<FieldGroup>();
	private List<Tab> tabs = new ArrayList<Tab>();
	private Action action = new Action();

	public enum FieldType {
		NORMAL, TEL, EMAIL, LEVEL, ID, LOCATION, QR, CUSTOM;

		/**
		 * A missing Type key reaches here as null and gives NORMAL; "tel" gives TEL.
		 */
		public static FieldType valueOfString(String name) {
			for (FieldType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return NORMAL;
		}
	}

	public enum CustomType {
		TEXT, IMAGE, BUTTON;

		/**
		 * It runs for every field, not only Custom ones, so a field without CustomType gets TEXT.
		 */
		public static CustomType valueOfString(String name) {
			for (CustomType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return TEXT;
		}
	}

	/**
	 * Field is an inner, non-static class, so each instance keeps a reference to its TeamCard and
	 * can only be created through one, as parseGroups does.
	 */
	public final class Field {
		public FieldType type = FieldType.NORMAL;
		public CustomType customType = CustomType.TEXT;
		public String title = "";
		public String value = "";
		public String url = "";
	}

	public static final class FieldGroup {
		public String title = "";
		public List<Field> fields = new ArrayList<Field>();
	}

	public static final class Tab {
		public String title = "";
		public List<FieldGroup> groups = new ArrayList<FieldGroup>();
	}

	public static final class Action {
		public String title = "";
		public String url = "";
	}

	public final void setVersion(long version) {
		this.infoVersion = version;
	}

	/**
	 * Keeps the reply and reads its groups, tabs, action and properties.
	 */
	public final void setInfo(JSONObject info) {
		// The reset comes before the null check, so setInfo(null) leaves an empty card with no
		// groups, tabs or action left from an earlier reply. Fresh lists are made instead of
		// clearing, so lists returned before this call keep their old contents.
		this.info = info;
		groups = new ArrayList<FieldGroup>();
		tabs = new ArrayList<Tab>();
		action = new Action();
		properties = null;
		if (info == null) {
			return;
		}
		groups = parseGroups(info.getJSONArray("Groups"));
		JSONArray tabArray = info.getJSONArray("Tabs");
		if (tabArray != null) {
			for (int i = 0; i < tabArray.size(); i++) {
				JSONObject json = tabArray.getJSONObject(i);
				Tab tab = new Tab();
				// Only a missing key falls back to ""; a key present with a JSON null value stores
				// null.
				tab.title = json.containsKey("Title") ? json.getString("Title") : "";
				tab.groups = parseGroups(json.getJSONArray("Groups"));
				tabs.add(tab);
			}
		}
		JSONObject actionJson = info.getJSONObject("Action");
		if (actionJson != null) {
			action.title = actionJson.containsKey("Title") ? actionJson.getString("Title") : "";
			action.url = actionJson.containsKey("Url") ? actionJson.getString("Url") : "";
		}
		// Stays null when the reply has no Properties object.
		properties = info.getJSONObject("Properties");
	}

	private List<FieldGroup> parseGroups(JSONArray array) {
		List<FieldGroup> result = new ArrayList<FieldGroup>();
		if (array == null) {
			return result;
		}
		for (int i = 0; i < array.size(); i++) {
			JSONObject json = array.getJSONObject(i);
			FieldGroup group = new FieldGroup();
			// Groups without a Fields array are still added, with an empty field list.
			group.title = json.containsKey("Title") ? json.getString("Title") : "";
			JSONArray fields = json.getJSONArray("Fields");
			if (fields != null) {
				for (int j = 0; j < fields.size(); j++) {
					JSONObject fieldJson = fields.getJSONObject(j);
					Field field = new Field();
					// Example: {"Type":"Custom","CustomType":"button"} gives CUSTOM and BUTTON;
					// {"Type":"Phone"} gives NORMAL and TEXT.
					field.type = FieldType.valueOfString(fieldJson.getString("Type"));
					field.customType = CustomType.valueOfString(fieldJson.getString("CustomType"));
					field.title = fieldJson.containsKey("Title") ? fieldJson.getString("Title") : "";
					field.value = fieldJson.containsKey("Value") ? fieldJson.getString("Value") : "";
					field.url = fieldJson.containsKey("Url") ? fieldJson.getString("Url") : "";
					group.fields.add(field);
				}
			}
			result.add(group);
		}
		return result;
	}

	public final List<FieldGroup> getGroups() {
		return groups;
	}

	public final List<Tab> getTabs(Context context) {
		return tabs;
	}

	public final Action getAction() {
		return action;
	}
}
