/*
 * Holds a point's coordinates and place names, reads and writes them under the same six JSON keys,
 * and builds a short label for display.
 */
package com.dalvinor.momentslibrary.moments.model;

import com.alibaba.fastjson.JSONObject;

@SuppressWarnings("unused")
public final class GeoLocation {
    public String address;
    public String city;
    public double lat;
    public double lng;
    public String name;
    private String province;

    /**
     * Joins city with name, or with address when name is empty, putting "・" between them only when
     * both sides are non-empty. For example, city "A" with name "B" gives "A・B", while only
     * address "C" gives "C".
     */
    public final String getDisplayAddress() {
        String str = "";
        if (this.city != null && this.city.length() > 0) {
            str = this.city;
        }
        if (this.name != null && this.name.length() > 0) {
            return str + (str.length() > 0 ? "・" : "") + this.name;
        } else if (this.address == null || this.address.length() <= 0) {
            return str;
        } else {
            return str + (str.length() > 0 ? "・" : "") + this.address;
        }
    }

    public final String toJson() {
        JSONObject json = new JSONObject();
        json.put("lat", this.lat);
        json.put("lng", this.lng);
        json.put("province", this.province);
        json.put("city", this.city);
        json.put("address", this.address);
        json.put("name", this.name);
        return json.toJSONString();
    }

    public GeoLocation(JSONObject json) {
        // lat and lng are required, because missing values throw on unboxing.
        this.lat = json.getDouble("lat").doubleValue();
        this.lng = json.getDouble("lng").doubleValue();
        this.province = json.getString("province");
        this.city = json.getString("city");
        this.address = json.getString("address");
        this.name = json.getString("name");
    }

    public GeoLocation() {
    }
}
