/*
 * Represents one contact or online user: ids, profile text, client states and avatar, with change
 * flags that the setters raise so callers can tell what changed. Derived values are computed
 * lazily and cached: pinyin from PinYinUtil, sortString from the active state plus pinyin, and the
 * avatar name or bitmap from photo, sex and the display colors in LoginInformation. getStatesJson
 * and getInfoJson serialize parts of the user, and setStates reads the states form back. While
 * saveCount is above zero, several setters skip calling OnlineUserManager.updateOnlineUsers, and
 * finishUpdate sends the call once the count drops to zero.
 */
package com.beltatra.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.ContactManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.util.PinYinUtil;
import com.beltatra.utils.BitmapUtils;
import com.beltatra.utils.FileCache;
import com.beltatra.utils.Md5;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import vos.hs.R;

/**
 * Setters raise a *Changed flag, or dirty for phone, email, address, mobile and cornet, only
 * when the value actually differs.
 */
public final class User {
	public static final String PHONE_SPLIT_STRING = "|";
	/**
	 * Each constant carries the number 0, 1 or 255 returned by value(). valueOf(int) maps numbers
	 * back to constants, and toString(Context) gives a localized label.
	 */
	public static enum Sex  {
		MALE(0),
		FEMALE(1),
		UNKNOWN(255);
		/**
		 * Switches on the stored number. Every constant holds 0, 1 or 255, so each one reaches a
		 * case and gets its string resource.
		 */
		public String toString(Context context) {
			String value = null;
			switch (this.value) {
			case 0:
				value = context.getString(R.string.sex_male);
				break;
			case 1:
				value = context.getString(R.string.sex_female);
				break;
			case 255:
				value = context.getString(R.string.sex_unknown);
				break;
			}
			return value;
			
		}

		private Sex(int value) {
			this.value = value;
		}

		/**
		 * Overloads the enum's generated valueOf(String). Any number other than 0 or 1, for
		 * example 7, gives UNKNOWN rather than null.
		 */
		public static Sex valueOf(int value) {
			Sex sex = null;
			switch (value) {
			case 0:
				sex = MALE;
				break;
			case 1:
				sex = FEMALE;
				break;
			case 255:
			default:
				sex = UNKNOWN;
				break;
			}
			return sex;
		}

		public int value() {
			return this.value;
		}

		private int value = 0;
	};
	
	public long id;
	public long number;
	public long groupId;
	public Date birthday;
	public String username;
	public String remark;
	public String photo;
	public String openId;
	private String name;
	private String signature;
	private String companySign;
	private Sex gender;
	public ArrayList<UserStatus> states;
	public double position;
	public String sortString;
	private String namePinyin;
	private String remarkPinyin;
	private String address;
	private String email;
	private String phone;
	private String mobile;
	private String cornet;
	public JSONObject companyDuties = new JSONObject();
	public long ownerId;
	public AtomicInteger saveCount = new AtomicInteger();
	public String statesMd5 = "";
	public String infoMd5 = "";
	
	/**
	 * This class only ever sets these flags to true; resetting them is left to the code that reads
	 * them.
	 */
	public boolean dirty = false;
	public boolean nameChanged = false;
	public boolean sexChanged = false;
	public boolean signChanged = false;
	public boolean companySignChanged = false;
	public boolean openIdChanged = false;
	public boolean ownerChanged = false;
	public boolean photoChanged = false;
	public boolean positionChanged = false;
	public boolean pinyinChanged = false;

	public final void setPosition(double aPosition) {
		if(position != aPosition){
			positionChanged = true;
			this.position = aPosition;
		}
	}
	
	/**
	 * For example, with saveCount at 2 the first call leaves 1 and does nothing, and the second
	 * reaches 0 and notifies. A call at 0 goes to -1, is reset to 0 and still notifies, so the
	 * count never stays negative.
	 */
	public final void finishUpdate() {
		int value = saveCount.decrementAndGet();
		if(value <= 0) {
			saveCount.set(0);
			OnlineUserManager.getInstance().updateOnlineUsers(this);
			
		}
	}
	
	/**
	 * Phone 123, mobile 456 and account bob give |123|456|bob|. The leading separator leaves an
	 * empty element 0, which is why parseFields starts reading at index 1. String concatenation
	 * writes a null part as the text null.
	 */
	public static String buildKey(String phone,String mobile,String account) {
	    return PHONE_SPLIT_STRING + phone + PHONE_SPLIT_STRING + mobile + PHONE_SPLIT_STRING + account + PHONE_SPLIT_STRING;
	}
	
	public final void parseFields(String fields) {
	    if(fields!=null) {
	        // split takes a regex, so the pipe must be escaped. Trailing empty strings are
	        // dropped: "|123||x|" sets phone "123", mobile "" and username "x", while "|123|456||"
	        // leaves username unchanged.
	        String array[] = fields.split("\\"+PHONE_SPLIT_STRING);
	        if(array.length>=2)
	            this.phone = array[1];
            if(array.length>=3)
                this.mobile = array[2];
            if(array.length>=4)
                this.username = array[3];
	    }
	}
	
	/**
	 * Also replaces a null phone with the empty string in the field itself, not only in the
	 * returned value.
	 */
	public final String getTel() {
		if(phone == null)
			phone = "";
		return phone ;
	}
	
	/**
	 * Both sides are turned into empty strings before comparing, so going from null to empty is no
	 * change. The comparison ignores case: setting abc over ABC neither stores abc nor raises
	 * dirty. setAddress, setEmail, setMobile and setCornet follow the same pattern.
	 */
	public final void setTel(String aPhone) {
		if(phone == null)
			phone = "";
		if(aPhone == null){
			aPhone = "";
		}
		if(!aPhone.equalsIgnoreCase(this.phone)){
			this.dirty = true;
			this.phone = aPhone;
		}
	}

	public final String getAddress() {
		return address == null ? "" : address;
	}
	
	public final void setAddress(String aAddress) {
		if(address == null)
			address = "";
		if(aAddress == null){
			aAddress = "";
		}
		if(!aAddress.equalsIgnoreCase(this.address)){
			this.dirty = true;
			this.address = aAddress;
		}
	}
	
	public final String getEmail() {
		return email == null ? "" : email;
	}

	public final void setEmail(String aEmail) {
		if(email == null)
			email = "";
		if(aEmail == null){
			aEmail = "";
		}
		if(!aEmail.equalsIgnoreCase(this.email)){
			this.dirty = true;
			this.email = aEmail;
		}
	}

	public final String getMobile() {
		return mobile == null ? "" : mobile;
	}

	public final void setMobile(String aMobile) {
		if(mobile == null)
			mobile = "";
		if(aMobile == null){
			aMobile = "";
		}
		if(!aMobile.equalsIgnoreCase(this.mobile)){
			this.dirty = true;
			this.mobile = aMobile;
		}
	}

	public final String getCornet() {
		return cornet == null ? "" : cornet;
	}

	public final void setCornet(String aCornet) {
		if(cornet == null)
			cornet = "";
		if(aCornet == null){
			aCornet = "";
		}
		if(!aCornet.equalsIgnoreCase(this.cornet)){
			this.dirty = true;
			this.cornet = aCornet;
		}
	}

	public final String getUsername() {
		return username == null ? "" : username;
	}

	public final void setNumber(long aNumber) {
		this.number = aNumber;
	}
	
	/**
	 * companyDuties is keyed by the company id as decimal text, so 42 is looked up as "42". A
	 * missing key or a read error gives the empty string.
	 */
	public final String getCompanyDuty(long companyId) {
		String ret = "";
		if(companyDuties.containsKey(String.valueOf(companyId))){
			try {
				ret = companyDuties.getString(String.valueOf(companyId));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	/**
	 * statesMd5 is refreshed on every call, including the empty-list case where json is "".
	 */
	public final String getStatesJson() {
		String json = "";
		try {
			if(states != null && states.size() > 0){
				JSONArray array = new JSONArray();
				for (int i = 0; i < states.size(); i++) {
					UserStatus status = states.get(i);
					JSONObject obj = new JSONObject();
					obj.put("clientType", status.getClientType().value());
					obj.put("osType", status.getOsType().value());
					obj.put("stateType", status.getStateType().value());
					array.add(obj);
				}
				json = array.toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.statesMd5 = Md5.md5(json);
		return json;
	}
	
	/**
	 * infoMd5 is refreshed on every call. companyDuties is embedded as a string.
	 */
	public final String getInfoJson() {
		String ret = "";
		JSONObject obj = new JSONObject();
		try {
			obj.put("username", username);
			obj.put("position", position);
			if(birthday != null)
				obj.put("birthday", birthday);
			obj.put("groupID", groupId);
			if(remark != null)
				obj.put("remark", remark);
			obj.put("sortString", sortString);
			obj.put("companyDuties", companyDuties.toString());
			ret = obj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        this.infoMd5 = Md5.md5(ret);
		return ret;
	}
	
	// The first client, unless a later visible PC client replaces it.
	public final UserStatus getStatus() {
		UserStatus activeClient = null;
		if(states != null && states.size() > 0){
			for (UserStatus status : states) {
				if(activeClient == null){
					activeClient = status;
				}else{
					// Only a PC entry that is neither HIDDEN nor OFFLINE can displace the first
					// entry. For a hidden PC followed by a visible non-PC client, the hidden PC
					// stays active.
					if(status.getClientType() == UserStatus.ClientType.PC){
						if(status.getStateType() != UserStatus.StateType.HIDDEN && status.getStateType() != UserStatus.StateType.OFFLINE){
							activeClient = status;
						}
					}
				}
			}
		}		
		return activeClient;
	}
	
	public final String getSortString() {
		if(sortString == null || sortString.length() == 0) {
			UserStatus activeClient = getStatus();
			// Cached until setName, setPinyin, setStates or resetStatus clears it. A state whose value()
			// is 2 and pinyin "wang" give "7_wang". String order puts higher states first only
			// while 9 - value stays one digit.
			sortString = String.format("%d_%s", 9 - (activeClient==null ? UserStatus.StateType.OFFLINE : activeClient.getStateType()).value(), getNamePinyin());
		}
		return sortString;
	}
	
	/**
	 * Judges only the entry that getStatus picks, so in the example above, a hidden first entry
	 * followed by a visible non-PC client, the user counts as offline.
	 */
	public final boolean isOnline() {
		UserStatus status = getStatus();
		return status != null && status.getStateType() != UserStatus.StateType.HIDDEN && status.getStateType() != UserStatus.StateType.OFFLINE;
	}

	public final ArrayList<UserStatus> getStates() {
		if(states == null){
			states = new ArrayList<UserStatus>();
		}
		return states;
	}

	/**
	 * Replaces the states with those of a JSON array of {clientType,osType,stateType}, the form
	 * getStatesJson writes. Null or empty text leaves no state.
	 */
	public final void setStates(String json) {
		// Clearing the states and the sort key first means that after null or empty text,
		// getStatus finds nothing and the next getSortString builds the key as OFFLINE.
		getStates().clear();
		sortString = null;
		if(json != null && json.length() != 0) {
			JSONArray array = JSONArray.parseArray(json);
			for (int i = 0; array != null && i < array.size(); i++) {
				JSONObject state = array.getJSONObject(i);
				UserStatus status = new UserStatus();
				status.setClientType(UserStatus.ClientType.valueOf(state.getIntValue("clientType")));
				status.setOsType(UserStatus.OsType.valueOf(state.getIntValue("osType")));
				status.setStateType(UserStatus.StateType.valueOf(state.getIntValue("stateType")));
				states.add(status);
			}
		}
	}
	
	/**
	 * Unlike the setters gated by saveCount, this notifies OnlineUserManager on every call.
	 */
	public final void resetStatus() {
		if(states!=null) {
			states.clear();
		}
		sortString = null;
		OnlineUserManager.getInstance().updateOnlineUsers(this);
	}

	/**
	 * Raises no change flag, and notifies even when the date is unchanged, as long as saveCount is
	 * zero or below.
	 */
	public final void setBirthday(Date birthday) {
		this.birthday = birthday;
		if(saveCount.get() <= 0) {
			OnlineUserManager.getInstance().updateOnlineUsers(this);
		}
	}
	
	/**
	 * Joins the first two parts that PinYinUtil returns for name and raises pinyinChanged. When no
	 * parts come back it stores the empty string, which the length check treats as missing, so the
	 * lookup runs again on every call.
	 */
	public final String getNamePinyin() {
		if(namePinyin == null || namePinyin.length() == 0) {
			String pinyinArray[] = PinYinUtil.getPinyinParts(name);
			
			if(pinyinArray != null) {
				namePinyin = pinyinArray[0] + pinyinArray[1];
				pinyinChanged = true;
			}else {
				namePinyin = "";
			}
		}
		
		return namePinyin;
	}
	
	/**
	 * A non-empty remark takes precedence over the name.
	 */
	public final String getPinyin() {
		if(remark != null && remark.length() > 0) {
			return getRemarkPinyin();
		}else {
			return getNamePinyin();
		}
	}
	
	/**
	 * Unlike getNamePinyin, a null result from PinYinUtil leaves remarkPinyin as it was, so this
	 * can return null. setRemark clears the cache so that the next call computes it again.
	 */
	public final String getRemarkPinyin() {
		if(remarkPinyin == null || remarkPinyin.length() == 0) {
			String pinyinArray[] = PinYinUtil.getPinyinParts(remark);
			if(pinyinArray != null) {
				remarkPinyin = pinyinArray[0] + pinyinArray[1];
				if(saveCount.get() <= 0) {
					OnlineUserManager.getInstance().updateOnlineUsers(this);
				}
			}
		}
		return remarkPinyin;
	}
	
	public final void setOwnerId(long aOwnerId) {
		if(ownerId != aOwnerId) {
			ownerId = aOwnerId;
			ownerChanged = true;
		}
	}
	
	public final String getName() {
		return name == null ? "" : name;
	}

	/**
	 * The name a user gets until its contact arrives: the id, or the head of the openId.
	 */
	public final String getDefaultName() {
		// An id of 123456789 gives 12345678. With id 0 the openId field is used, and a missing
		// openId gives the empty string.
		String key = id != 0 ? String.valueOf(id) : getOpenId();
		return key.length() > 8 ? key.substring(0, 8) : key;
	}

	/**
	 * The text after the state in a contact row: the signature.
	 */
	public final String getSecondLine() {
		return getSign();
	}

	/**
	 * The text after the state in a team member row: the company signature.
	 */
	public final String getTeamSecondLine() {
		return getCompanySign();
	}
	
	/**
	 * For a non-zero id this is always the MD5 of its decimal text, and openId is ignored.
	 */
	public final String getOpenId() {
		String result = "";
		
		if(id==0){
			result = openId==null?"":openId;
		}else{
			result = Md5.md5(String.valueOf(id));
		}
		
		return result;
	}
	
	public final String getDisplayName() {
		String displayName = null;
		// With remark Boss and name Li this gives Boss(Li). An empty remark, or one equal to the
		// name, gives the name alone, which may be null.
		if(remark != null && remark.length() > 0 && !remark.equals(name)) {
			displayName = remark + "(" + name + ")";
		}else {
			displayName = name;
		}
		return displayName;
	}

	/**
	 * A null current name counts as a change even when aName is also null, so nameChanged is
	 * raised. Clearing sortString makes getSortString rebuild it, but namePinyin is left as it is.
	 */
	public final void setName(String aName) {
		if(name == null || !name.equals(aName)) {
			name = aName;
			sortString = null;
			nameChanged = true;
		}
	}
	
	/**
	 * A null argument is ignored, so this cannot clear the cached pinyin.
	 */
	public final void setPinyin(String aNamePinyin){
		if(aNamePinyin != null && (namePinyin == null || !namePinyin.equals(aNamePinyin))) {
			namePinyin = aNamePinyin;
			pinyinChanged = true;
			sortString = null;
		}
	}
	
	/**
	 * Dropping remarkPinyin makes getRemarkPinyin compute it again. No flag is raised, and
	 * sortString is kept.
	 */
	public final void setRemark(String remark) {
		if(this.remark == null || !this.remark.equals(remark)) {
			this.remark = remark;
			remarkPinyin = null;
		}
	}
	
	public final void setPhoto(String photo) {
		if(this.photo == null || !this.photo.equals(photo)) {
			this.photo = photo;
			photoChanged = true;
		}
	}
	
	public final String getSign() {
		return signature == null ? "" : signature;
	}

	/**
	 * The value is stored, and OnlineUserManager notified, even when it is unchanged; only
	 * signChanged depends on the comparison. setCompanySign works the same way.
	 */
	public final void setSign(String aSignature) {
		if(signature == null || !signature.equals(aSignature)) {
			signChanged = true;
		}
		this.signature = aSignature;
		if(saveCount.get() <= 0){
			OnlineUserManager.getInstance().updateOnlineUsers(this);
		}
	}
	
	public final String getCompanySign() {
		return companySign == null ? "" : companySign;
	}

	public final void setCompanySign(String companySign) {
		if(this.companySign == null || !this.companySign.equals(companySign)) {
			companySignChanged = true;
		}
		this.companySign = companySign;
		if(saveCount.get() <= 0) {
			OnlineUserManager.getInstance().updateOnlineUsers(this);
		}
	}

	public final Sex getSex() {
		return gender == null ? Sex.UNKNOWN : gender;
	}
	
	/**
	 * Passing null stores null, which getSex then reports as UNKNOWN.
	 */
	public final void setSex(Sex gender) {
		if(this.gender == null || this.gender != gender) {
			this.gender = gender;
			this.sexChanged = true;
		}
	}

	/**
	 * A null photo always gives the default head image name. An empty photo gives it only while
	 * colorPhotoShow is on, and otherwise gives the empty string.
	 */
	public final String getPhoto(Context context) {
		String value = null;
		if(photo == null || photo.length() == 0 && LoginInformation.getInstance().colorPhotoShow == true) {
			value = getDefaultHeadImageName(context);
		}else {
			value =  (photo == null ? "" : photo);
		}
		return value;
	}

	/**
	 * In color mode the name is the MD5 of the last two characters of the display name, a dash and
	 * the color chosen by sex. Users whose names end alike and who share a color therefore share
	 * one cached avatar file. The device id and the plain mode use fixed resource names.
	 */
	public final String getDefaultHeadImageName(Context context) {
		String name = null;
		context.getApplicationContext();
        if(id == ContactManager.ID_DEVICE) {
            name = "headimage_computer";
        }else {
    		if(LoginInformation.getInstance().colorPhotoShow) {
    			name = Md5.md5(getShortName() + "-" + (getSex() == Sex.FEMALE ? LoginInformation.getInstance().womanColor : LoginInformation.getInstance().manColor));
    		}else {
    			if(getSex() == Sex.FEMALE) {
    				name = "headimage_female";
    			}else {
    				name = "headimage_male";
    			}
    		}
        }
		return name;
	}
	
	/**
	 * Boss(Li) gives i), and a name of two characters or fewer is kept whole. A null display name
	 * gives the empty string.
	 */
	private String getShortName() {
		String name = getDisplayName();
		if(name != null && name.length() > 2) {
			name = name.substring(name.length() - 2);
		}
		
		return name == null ? "" : name;
	}

	/**
	 * Rounded 200 by 200 copies of the built-in head images. Each is built on first use and then
	 * shared by every User.
	 */
	private static Bitmap maleHeadBitmap;
	private static Bitmap femaleHeadBitmap;
	private static Bitmap computerHeadBitmap;
	/**
	 * Returns a shared built-in bitmap for the device id, or whenever colorPhotoShow is off. In
	 * color mode it first looks up the cached file named by getDefaultHeadImageName, and draws a
	 * new avatar only when none is found or its width is not 200.
	 */
	public final Bitmap loadHeadBitmap(Context context,boolean makeBlank) {
		Bitmap bitmap = null;
		context.getApplicationContext();
		if(id == ContactManager.ID_DEVICE) {
			if(computerHeadBitmap == null) {
				Drawable drawable = context.getResources().getDrawable(R.drawable.headimage_computer);
				computerHeadBitmap = BitmapUtils.roundBitmap(((BitmapDrawable) drawable).getBitmap(), 200, 200, 100);
			}
	        bitmap = computerHeadBitmap;
        }else {
    		if(LoginInformation.getInstance().colorPhotoShow) {
    			int color;
    			String name = getDefaultHeadImageName(context);
    			bitmap = FileCache.getInstance().loadImage(name,false);
    			if(bitmap == null || bitmap.getWidth() != 200) {
    				if(getSex() == Sex.FEMALE) {
    					color = LoginInformation.getInstance().womanColor;
    				}else {
    					color = LoginInformation.getInstance().manColor;
    				}
    				
    				// With makeBlank the result is a textless 100 by 100 circle, cached per color
    				// under blank_user_image_ plus the color. On this path the 200-wide lettered
    				// avatar is neither drawn nor saved.
    				if(makeBlank) {
    					name = "blank_user_image_" + (getSex() == Sex.FEMALE ? LoginInformation.getInstance().womanColor : LoginInformation.getInstance().manColor);
    					bitmap = FileCache
    							.getInstance()
    							.loadImage(name,false);
    					if(bitmap == null || bitmap.getWidth() != 100) {
    						bitmap = BitmapUtils.roundBitmap(BitmapUtils.createAvatar("", 100, 100, color), 100, 100, 50);
    						FileCache.getInstance().saveBitmap(bitmap, name,true,false);
    					}
    				}else {
                        // Draws the last two characters of the display name on the sex color and
                        // saves the image under the MD5 name, so the next lookup finds it in the
                        // cache.
                        bitmap = BitmapUtils.createAvatar(getShortName(), 200, 200, color);
                        FileCache.getInstance().saveBitmap(bitmap, name,true,false);
    				}
    			}
    		}else {
    			if(getSex() == Sex.FEMALE) {
    				if(femaleHeadBitmap == null) {
    					Drawable drawable = context.getResources().getDrawable(R.drawable.headimage_female);
    					femaleHeadBitmap = BitmapUtils.roundBitmap(((BitmapDrawable) drawable).getBitmap(), 200, 200, 100);
    				}
    				bitmap = femaleHeadBitmap;
    			}else {
    				if(maleHeadBitmap == null) {
    					Drawable drawable = context.getResources().getDrawable(R.drawable.headimage_male);
    					maleHeadBitmap = BitmapUtils.roundBitmap(((BitmapDrawable) drawable).getBitmap(), 200, 200, 100);
    				}
    				bitmap = maleHeadBitmap;
    			}
    		}
        }
		return bitmap;
	}
	
	/**
	 * With a photo set, {UID} and {Photo} in the cloud drive template are replaced by the id and
	 * the photo name, and the URL is signed. Otherwise the result is a file URL to the cached
	 * default image, and the file is created first if it does not exist.
	 */
	public final String getPhotoUrl(Context context,boolean makeBlank) {
        String path = "";
        String name = null;
		if(photo != null && photo.length() != 0) {
			name = LoginInformation.getInstance().cloudDriveUrl.replace("{UID}", new Long(id).toString()).replace("{Photo}", photo);
			LoginInformation.getInstance();
			path = LoginInformation.signUrlWithGuid(name,photo);
		}else {
			context.getApplicationContext();
			name = getDefaultHeadImageName(context);
			if(LoginInformation.getInstance().colorPhotoShow) {
				if(!FileCache.getInstance().getImageFile(name).exists()) {
					loadHeadBitmap(context,makeBlank);
				}
				path = "file://" + FileCache.getInstance().getImagePath(name,false);
			}else {
				// In plain mode loadHeadBitmap returns a shared in-memory bitmap without writing
				// it, so it is saved here to give the file URL a file to point at.
				if(!FileCache.getInstance().getImageFile(name).exists()) {
					Bitmap bitmap = loadHeadBitmap(context,false);
					FileCache.getInstance().saveBitmap(bitmap, name,true,false);
				}
				path = "file://" + FileCache.getInstance().getImagePath(name,false);
			}
		}
		return path;
	}
}
