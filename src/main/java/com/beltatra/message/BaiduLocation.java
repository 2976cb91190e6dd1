package com.beltatra.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A place picked on the map (Baidu coordinates). Passed between activities as a Serializable
 * extra and stored as fastjson bean text inside TeamInfo.
 */
public final class BaiduLocation implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String address;
	private String city;
	private double baiduLat;
	private double baiduLng;

	public final String getName() {
		return name == null ? "" : name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getAddress() {
		return address == null ? "" : address;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final String getCity() {
		return city == null ? "" : city;
	}

	public final void setCity(String city) {
		this.city = city;
	}

	public final double getBaiduLat() {
		return baiduLat;
	}

	public final void setBaiduLat(double baiduLat) {
		this.baiduLat = baiduLat;
	}

	public final double getBaiduLng() {
		return baiduLng;
	}

	public final void setBaiduLng(double baiduLng) {
		this.baiduLng = baiduLng;
	}

	/**
	 * Joins city and name with "・", using the address when there is no name. Example: "X" and
	 * "Y" give "X・Y".
	 */
	public final String getDisplayAddress() {
		String str = getCity();
		String place = getName().length() > 0 ? getName() : getAddress();
		if (place.length() > 0) {
			str = str + (str.length() > 0 ? "・" : "") + place;
		}
		return str;
	}

	/**
	 * Reads the team "Address" value: a JSON object with the keys that SetTeamAddress sends
	 * (Lat, Lng, Address, Name, City). Text that is not a JSON object is taken as the address
	 * itself. Null or empty text gives null.
	 */
	public static BaiduLocation fromJSONObject(String text) {
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		BaiduLocation location = new BaiduLocation();
		JSONObject json = null;
		try {
			json = JSON.parseObject(text);
		} catch (Exception e) {
			json = null;
		}
		if (json == null) {
			location.setAddress(text);
			return location;
		}
		location.setBaiduLat(json.containsKey("Lat") ? json.getDoubleValue("Lat") : 0);
		location.setBaiduLng(json.containsKey("Lng") ? json.getDoubleValue("Lng") : 0);
		location.setAddress(json.getString("Address"));
		location.setName(json.getString("Name"));
		location.setCity(json.getString("City"));
		return location;
	}
}
