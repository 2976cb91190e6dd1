/*
 * Records one duty text per company and user, plus a per-user list of those texts across
 * companies, so a user's duties can be read without knowing the companies. Both maps are changed
 * and read while holding the lock of the duties map, and addDuty and removeDuty keep the list in
 * step with the keyed map. toJSONString and fromJSONString store each map as a JSON string inside
 * an outer object.
 */
package com.beltatra.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UserTeamDuties implements Serializable {
	
	private static final long serialVersionUID = 1L;
	private Map<String,String> duties = new HashMap<String,String>();
	private Map<Long,List<String>> userDuties = new HashMap<Long,List<String>>();
	
	/**
	 * Company 12 and user 34 give 12_34.
	 */
	private String getKey(long companyId, long uid) {
		return companyId + "_" + uid;
	}
	
	public final void clear() {
		synchronized (duties) {
			duties.clear();
			userDuties.clear();
		}
	}
	
	/**
	 * getDuty takes the same lock again, which Java monitors allow. Setting the same duty again
	 * does nothing, and a different one replaces the old text in the user's list; for example,
	 * changing Teacher to Head turns [Teacher] into [Head].
	 */
	public final void addDuty(long companyId, long uid, String duty) {
		synchronized (duties) {
			String oldDuty = getDuty(companyId, uid);
			if(oldDuty==null || !oldDuty.equals(duty)) {
				duties.put(getKey(companyId, uid), duty);
				List<String> userDuty;
				if(userDuties.containsKey(uid)) {
					userDuty = userDuties.get(uid);
				}else {
					userDuty = new ArrayList<String>();
					userDuties.put(uid, userDuty);
				}
				if(oldDuty!=null)
					userDuty.remove(oldDuty);
				userDuty.add(duty);
			}
		}
	}
	
	/**
	 * Does nothing when no duty is recorded for the pair. Otherwise it removes the text from the
	 * user's list, first creating an empty list if the user had none.
	 */
	public final void removeDuty(long companyId, long uid) {
		synchronized (duties) {
			if(duties.containsKey(getKey(companyId, uid))) {
				String duty = duties.get(getKey(companyId, uid));
				duties.remove(getKey(companyId, uid));
				List<String> userDuty;
				if(userDuties.containsKey(uid)) {
					userDuty = userDuties.get(uid);
				}else {
					userDuty = new ArrayList<String>();
					userDuties.put(uid, userDuty);
				}
				userDuty.remove(duty);
			}
		}
	}
	
	public final String getDuty(long companyId, long uid) {
		String ret = null;
		synchronized (duties) {
			if(duties.containsKey(getKey(companyId, uid)))
				ret = duties.get(getKey(companyId, uid));
		}
		return ret;
	}
	
	/**
	 * Returns null for an unknown user and the empty string for an empty list. Otherwise it joins
	 * the duties with commas and drops repeats, so [Head, Teacher, Head] gives Head,Teacher.
	 * Wrapping both sides in commas keeps Head from matching inside Headmaster.
	 */
	public final String getDuties(long uid) {
		String ret = null;
		synchronized (duties) {
			if(userDuties!=null && userDuties.containsKey(uid)) {
				ret = "";
				List<String> userDuty = userDuties.get(uid);
				for (String duty : userDuty) {
					if(!(","+ret+",").contains(","+duty+",")) {
						if(ret!="")
							ret += ",";
						ret += duty;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Each map becomes a JSON string stored as a string value. A JSONException leaves the result
	 * empty.
	 */
	public final String toJSONString() {
		String ret = "";
		JSONObject obj = new JSONObject();
		synchronized (duties) {
			try {
				obj.put("duties", JSON.toJSONString(duties));
				obj.put("userDuties", JSON.toJSONString(userDuties));
				ret = obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	/**
	 * A key missing from the input keeps the new empty map, and the userDuties keys are read back
	 * as Long ids.
	 */
	public static UserTeamDuties fromJSONString(String jsonString) {
		UserTeamDuties ftr = new UserTeamDuties();
		try {
			JSONObject obj = JSON.parseObject(jsonString);
			if(obj!=null) {
				ftr.duties = obj.containsKey("duties") ? JSON.parseObject(obj.getString("duties"),new TypeReference<Map<String,String>>(){}):ftr.duties;
				ftr.userDuties = obj.containsKey("userDuties") ? JSON.parseObject(obj.getString("userDuties"),new TypeReference<Map<Long,List<String>>>(){}):ftr.userDuties;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ftr;
	}
}
