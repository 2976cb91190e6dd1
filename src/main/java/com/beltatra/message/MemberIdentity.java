/*
 * Holds a member's list of numeric identity codes, which are matched against the IDENTITY
 * constants. The JSONArray constructor reads each element as an int and prints and skips any
 * element that throws. containsIdentity answers false while the list has never been created, and
 * getIdentities creates it on first use.
 */
package com.beltatra.message;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MemberIdentity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public static int IDENTITY_TEACHER = 1;
	public static int IDENTITY_PARENT = 2;
	public static int IDENTITY_STUDENT = 3;
	
	private List<Integer> identities;

	public MemberIdentity() {
	}
	
	public final List<Integer> getIdentities() {
		if(identities==null) {
			identities = new ArrayList<Integer>();
		}
		return identities;
	}
	
	public MemberIdentity(JSONArray roles) {
		identities = new ArrayList<Integer>(roles.size());
		for(int i = 0 ; i < roles.size() ; i ++) {
			try {
				identities.add(roles.getIntValue(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final boolean containsIdentity(int type) {
	    return identities != null ? identities.contains(type) : false;
	}
}
