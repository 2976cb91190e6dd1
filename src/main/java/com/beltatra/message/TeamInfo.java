/*
 * Holds one team's settings and member data, and turns it to and from a flat JSON object. In that
 * object every collection and nested object is stored as its own JSON string. It also groups
 * member ids into letter sections for an indexed list. Saving goes through TeamManager.saveTeam,
 * which is called when letter sections are rebuilt, when the remark pinyin is computed and when
 * the last save lock is released. Both JSON methods record the MD5 of the JSON text in
 * lastInfoMD5. setTeamMembers swaps all member collections together under the instance lock.
 */
package com.beltatra.message;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.beltatra.api.ContactManager;
import com.beltatra.api.LoginInformation;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.api.TeamManager;
import com.beltatra.app.IMClientApplication;
import com.beltatra.util.PinYinUtil;
import com.beltatra.utils.Md5;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import vos.hs.R;

/**
 * 群组通用操作类
 * 
 */
public final class TeamInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Section letter given to users whose order is above zero; inside this section, higher order
	 * comes first.
	 */
	private static final String TOP_MOST_SECTION = "↑";
	public static final int MAX_DISCUSSION_MEMBERS = 100;
	private long id;
	private long number;			
	private long owner;
	private double position = 0.0;	// 群组位置 
	/**
	 * Changing this through setOrder marks nameChanged, like a name change does.
	 */
	private double order = 0.0;
    private int maxMembers;
    private long schoolId = 0;		// for class 所属学校id
    private String schoolName;		// for class 所属学校名字
    private boolean certified = false;
	private TeamType type = TeamType.GROUP;
	private String identity;
	private String name;
	private String namePinYin;
	private String photo;
	private String remark;
	private String remarkPinYin;
	private long groupID;
	private UserTeamDuties userTeamDuties;
	private FamilyRelations familyRelations;
	
	/**
	 * Versions start at -1 and are only stored and restored here; nothing in this class compares
	 * them.
	 */
	private long membersVersion = -1;
	private long orgVersion = -1;
	private long statusVersion = -1;
	
	/**
	 * A null time is written to JSON as 0.
	 */
	private Date lastGetMembersTime = null;
	/**
	 * MD5 of the JSON text last produced by toJSONString or read by fromJSONString.
	 */
	private String lastInfoMD5 = "";
	/**
	 * Set by setName and setOrder on a real change; only setNameChanged clears it.
	 */
	private boolean nameChanged = false;
	
	private BaiduLocation location;
	
	private UserGroup userGroup;
	
	/**
	 * Cached result of the static builder; the instance getter rebuilds it when it is null or
	 * empty, and fromJSONString sets it to null when the key is missing.
	 */
	private List<LetterSection> letterSections;

	public double getPosition() {
		return position;
	}

	public void setPosition(double position) {
		this.position = position;
	}

	public double getOrder() {
		return order;
	}

	public void setOrder(double order) {
		if (this.order != order) {
			this.order = order;
			nameChanged = true;
		}
	}

	/**
	 * Count of nested lockSaveDB calls; while it is above zero, getRemarkPinYin does not save.
	 */
	private AtomicInteger lockSaveDB = new AtomicInteger();
	
	/**
	 * Each call should be paired with unLockSaveDB, because only the final unlock triggers a save.
	 */
	public void lockSaveDB() {
		lockSaveDB.incrementAndGet();
	}
	
	public boolean isLockSaveDB() {
		return lockSaveDB.get() > 0;
	}
	
	public void unLockSaveDB() {
		// Example: after two locks, the first unlock leaves 1 and does not save; the second leaves
		// 0 and saves once. An unlock with no matching lock drops the count to -1, which is reset
		// to 0, and still saves.
		if (lockSaveDB.decrementAndGet() <= 0) {
			lockSaveDB.set(0);
			TeamManager.getInstance().saveTeam(this);
		}
	}
	
	public void setNamePinYin(String namePinYin) {
		this.namePinYin = namePinYin;
	}
	
	public boolean isNameChanged() {
		return nameChanged;
	}

	public void setNameChanged(boolean nameChanged) {
		this.nameChanged = nameChanged;
	}

	/**
	 * The member collections below are keyed or listed by user id and are replaced as a whole by
	 * setTeamMembers.
	 */
	private List<Long> memberList;
    private List<Long> managerList;
    private List<Long> gagList;
    private Map<Long, String> remarks;
    /**
     * Derived from remarks in setTeamMembers; the letter-section builder reads it first when
     * choosing a member's section letter.
     */
    private Map<Long, String> remarksPinYin;
    private Map<Long, String> identities;
    private Map<Long, MemberIdentity> memberIdentities;
    
    public String getLastInfoMD5() {
		return lastInfoMD5;
	}
    
    public void setLetterSections(List<LetterSection> letterSections) {
		this.letterSections = letterSections;
	}
    
    @SuppressWarnings("unchecked")
	public List<LetterSection> getLetterSections(Context context) {
		// The rebuild passes only remark pinyin, so names, order and sort strings come from
		// contact lookups; the save that follows ignores the save lock.
		if (letterSections == null || letterSections.size() == 0) {
			letterSections = TeamInfo.getLetterSections(context, getMemberList(), remarksPinYin, null, null, null);
			TeamManager.getInstance().saveTeam(this);
		}
		return letterSections;
	}

    /**
     * Builds sections in the order each letter is first met, without sorting the sections
     * themselves. For each distinct id it takes the remark pinyin (remark map, then namesPinYin,
     * then the contact's pinyin), the name pinyin (names, then the contact) and the order (orders,
     * then the contact's position). An id is skipped when any fallback lookup finds no contact.
     * users must not be null.
     */
    @SuppressWarnings("unchecked")
	public static List<LetterSection> getLetterSections(Context context, List<Long> users, 
    		Map<Long, String> remarksPinYin, final HashMap<Long, String> names,
    		final HashMap<Long, String> namesPinYin, final HashMap<Long, Double> orders) {
		List<LetterSection> result = new ArrayList<LetterSection>();
		// Used as a set so a repeated id in users is handled only once.
		final Map<Long, Object> existsMap = new HashMap<Long, Object>();
		IMClientApplication application = (IMClientApplication) context.getApplicationContext();
		
		for (Long id: users) {
			if (existsMap.containsKey(id)) {
				continue;
			}
			existsMap.put(id, null);
			
			String remarkPinyin = "";
			String namePinyin = "";
			double order;
			if (remarksPinYin != null && remarksPinYin.containsKey(id)) {
				remarkPinyin = remarksPinYin.get(id);
			} else if (namesPinYin != null && namesPinYin.containsKey(id)) {
				remarkPinyin = namesPinYin.get(id);
			} else {
				User user = IMClientApplication.getOnlineUserManager().getContactById(id, false, true);
				if (user == null) {
					continue;
				}
				remarkPinyin = user.getPinyin();
			}
			if (names != null && names.containsKey(id)) {
				namePinyin = names.get(id);
			} else {
				User user = IMClientApplication.getOnlineUserManager().getContactById(id, false, true);
				if (user == null) {
					continue;
				}
		    	namePinyin = user.getPinyin();
			}
			if (orders != null && orders.containsKey(id)) {
				order = orders.get(id);
			} else {
				User user = IMClientApplication.getOnlineUserManager().getContactById(id, false, true);
				if (user == null) {
					continue;
				}
				order = user.position;
			}
			String letter = "";
			// Examples: order 2.5 gives "↑". Order 0 with remark pinyin "zhang" gives "Z". Pinyin
			// "1abc" gives '1', which is outside A–Z, so it becomes "#". With no pinyin at all the
			// letter is "#".
			if (order > 0) {
				letter = TeamInfo.TOP_MOST_SECTION;
			} else {
				if (remarkPinyin != null && remarkPinyin.length() != 0) {
					letter = remarkPinyin.substring(0, 1).toUpperCase();
				} else if (namePinyin != null && namePinyin.length() != 0) {
					letter = namePinyin.substring(0, 1).toUpperCase();
				} else {
					letter = "#";
				}
				if (letter.charAt(0) < 'A' || letter.charAt(0) > 'Z') {
					letter = "#";
				}
			}
			
			boolean existsLetter = false;
			LetterSection letterSection = null;
			// Linear scan to reuse an existing section with the same letter.
			for (int i = 0; i < result.size(); ++i) {
				letterSection = result.get(i);
				if (letterSection.getLetter().equals(letter)) {
					existsLetter = true;
					break;
				}
			}
			if (!existsLetter) {
				letterSection = new LetterSection();
				letterSection.setLetter(letter);
				result.add(letterSection);
			}
			
			// Keeps each id at most once per section.
			if (!letterSection.getUsers().contains(id)) {
				letterSection.getUsers().add(id);
			}
		}
		
		// Sorts the ids inside each section. When orders is given, a higher order comes first and
		// a missing id counts as 0.0. Without orders, only the "↑" section is ordered by contact
		// position. Ties fall through to the name comparison below.
		for (final LetterSection ls: result) {
			Collections.sort(ls.getUsers(), new Comparator<Long>(){

				@Override
				public int compare(Long id1, Long id2) {
					if (orders != null) {
						double order1 = 0.0, order2 = 0.0;
						if (orders.containsKey(id1)) {
							order1 = orders.get(id1);
						}
						if (orders.containsKey(id2)) {
							order2 = orders.get(id2);
						}
						if (order2 > order1) {
							return 1;
						}
						if (order1 > order2) {
							return -1;
						}
					} else if (ls.getLetter().equals(TOP_MOST_SECTION)) {
						User user1 = IMClientApplication.getOnlineUserManager().getContactById(id1, false, true);
						User user2 = IMClientApplication.getOnlineUserManager().getContactById(id2, false, true);
						if (user2.position > user1.position) {
							return 1;
						}
						if (user1.position > user2.position) {
							return -1;
						}
					}
					
					// Names come from the names map, or else from the contact's sort string; an
					// empty or missing value stays "#".
					String username1 = "#";
					String username2 = "#";
					if (names != null) {
						if (names.containsKey(id1)) {
							username1 = names.get(id1);
						}
						if (names.containsKey(id2)) {
							username2 = names.get(id2);
						}
					} else {
				    	User u1 = IMClientApplication.getOnlineUserManager().getContactById(id1, false, true);
				    	User u2 = IMClientApplication.getOnlineUserManager().getContactById(id2, false, true);
				    	if (u1.getSortString() != null && u1.getSortString().length() != 0)
				    		username1 = u1.getSortString();
				    	if (u2.getSortString() != null && u2.getSortString().length() != 0)
				    		username2 = u2.getSortString();
					}

					// "#" is swapped for "_" because '#' sorts before 'A', while '_' sorts after
					// 'Z'. Members without a name therefore land after names that start with A–Z.
					if (username1.equals("#"))
						username1 = "_";
					if (username2.equals("#"))
						username2 = "_";
					return username1.compareTo(username2);
				}
				
			});
		}
		
		return result;
	}
    
    /**
     * Builds a flat object and nests each collection or object as a JSON string, so readers must
     * parse twice. id, name and both pinyin fields are not written. As a side effect lastInfoMD5
     * is updated. If a JSONException occurs, the method returns "" and leaves the MD5 unchanged.
     */
    public String toJSONString() {
    	String userListString = "";
    	JSONObject jsonDescArray = new JSONObject();
    	try {
			jsonDescArray.put("number", number);
	    	jsonDescArray.put("owner", owner);
	    	jsonDescArray.put("order", order);
	    	jsonDescArray.put("maxMembers", maxMembers);
	    	jsonDescArray.put("schoolId", schoolId);
	    	jsonDescArray.put("schoolName", schoolName);
	    	jsonDescArray.put("certified", certified);
	    	jsonDescArray.put("type", type.value());
	    	jsonDescArray.put("identity", identity);
	    	jsonDescArray.put("photo", photo);
	    	jsonDescArray.put("remark", remark);
	    	jsonDescArray.put("groupID", groupID);
	    	jsonDescArray.put("membersVersion", membersVersion);
	    	jsonDescArray.put("orgVersion", orgVersion);
	    	jsonDescArray.put("statusVersion", statusVersion);
	    	jsonDescArray.put("lastGetMembersTime", lastGetMembersTime == null ? 0 : lastGetMembersTime);
	    	jsonDescArray.put("position", position);
	    	jsonDescArray.put("location", JSON.toJSONString(location));
			
	    	jsonDescArray.put("memberList", JSON.toJSONString(memberList));
	    	jsonDescArray.put("managerList", JSON.toJSONString(managerList));
	    	jsonDescArray.put("gagList", JSON.toJSONString(gagList));
			jsonDescArray.put("identities", JSON.toJSONString(identities));
	    	jsonDescArray.put("memberIdentities", JSON.toJSONString(memberIdentities));
	    	// Null relations and duties are written as "{}" rather than as a serialized null.
	    	jsonDescArray.put("familyRelations", familyRelations == null ? "{}" : familyRelations.toJSONString());
	    	jsonDescArray.put("userTeamDuties", userTeamDuties == null ? "{}" : userTeamDuties.toJSONString());
	    	jsonDescArray.put("remarks", JSON.toJSONString(remarks));
	    	jsonDescArray.put("remarksPinYin", JSON.toJSONString(remarksPinYin));
	    	jsonDescArray.put("userGroup", JSON.toJSONString(userGroup));
	    	jsonDescArray.put("letterSections", JSON.toJSONString(letterSections));
	    	
	    	userListString = jsonDescArray.toString();
	    	lastInfoMD5 = Md5.encode(userListString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userListString;
    }

    /**
     * Reads the layout that toJSONString writes. Null or empty input is ignored. The MD5 is taken
     * of the raw input, so it matches the one toJSONString recorded only when the text is
     * identical.
     */
    public void fromJSONString(final String json) {
		if (json == null || json.length() == 0) {
			return;
		}
		try {
			
			/**
			 * 缺少的字段保留当前值（letterSections 除外）
			 */
			final JSONObject jsonDescArray = JSON.parseObject(json);
			if (jsonDescArray != null) {
				number = jsonDescArray.containsKey("number") ? jsonDescArray.getLong("number") : number;
	        	owner = jsonDescArray.containsKey("owner") ? jsonDescArray.getLong("owner") : owner;
	        	order = jsonDescArray.containsKey("order") ? jsonDescArray.getDouble("order") : order;
	        	maxMembers = jsonDescArray.containsKey("maxMembers") ? jsonDescArray.getIntValue("maxMembers") : maxMembers;
	        	schoolId = jsonDescArray.containsKey("schoolId") ? jsonDescArray.getLong("schoolId") : schoolId;
	        	schoolName = jsonDescArray.containsKey("schoolName") ? jsonDescArray.getString("schoolName") : schoolName;
	        	certified = jsonDescArray.containsKey("certified") ? jsonDescArray.getBoolean("certified") : certified;
	        	// Any type number not listed in TeamType falls back to TEAM.
	        	type = jsonDescArray.containsKey("type") ? TeamType.valueOf(jsonDescArray.getIntValue("type")) : type;
	        	identity = jsonDescArray.containsKey("identity") ? jsonDescArray.getString("identity") : identity;
	        	photo = jsonDescArray.containsKey("photo") ? jsonDescArray.getString("photo") : photo;
				remark = jsonDescArray.containsKey("remark") ? jsonDescArray.getString("remark") : remark;
				groupID = jsonDescArray.containsKey("groupID") ? jsonDescArray.getLong("groupID") : groupID;
	        	position = jsonDescArray.containsKey("position") ? jsonDescArray.getDouble("position") : position;
	        	location = jsonDescArray.containsKey("location") ? JSON.parseObject(jsonDescArray.getString("location"), BaiduLocation.class) : location;
				
				memberList = jsonDescArray.containsKey("memberList") ? JSON.parseObject(jsonDescArray.getString("memberList"), new TypeReference<List<Long>>(){}) : memberList;
				managerList = jsonDescArray.containsKey("managerList") ? JSON.parseObject(jsonDescArray.getString("managerList"), new TypeReference<List<Long>>(){}) : managerList;
				gagList = jsonDescArray.containsKey("gagList") ? JSON.parseObject(jsonDescArray.getString("gagList"), new TypeReference<List<Long>>(){}) : gagList;
				identities = jsonDescArray.containsKey("identities") ? JSON.parseObject(jsonDescArray.getString("identities"), new TypeReference<Map<Long, String>>(){}) : identities;
				memberIdentities = jsonDescArray.containsKey("memberIdentities") ? JSON.parseObject(jsonDescArray.getString("memberIdentities"), new TypeReference<Map<Long, MemberIdentity>>(){}) : memberIdentities;
				familyRelations = jsonDescArray.containsKey("familyRelations") ? FamilyRelations.fromJSONString(jsonDescArray.getString("familyRelations")) : familyRelations;
				userTeamDuties = jsonDescArray.containsKey("userTeamDuties") ? UserTeamDuties.fromJSONString(jsonDescArray.getString("userTeamDuties")) : userTeamDuties;
				remarks = jsonDescArray.containsKey("remarks") ? JSON.parseObject(jsonDescArray.getString("remarks"), new TypeReference<Map<Long, String>>(){}) : remarks;
				remarksPinYin = jsonDescArray.containsKey("remarksPinYin") ? JSON.parseObject(jsonDescArray.getString("remarksPinYin"), new TypeReference<Map<Long, String>>(){}) : remarksPinYin;
				userGroup = jsonDescArray.containsKey("userGroup") ? JSON.parseObject(jsonDescArray.getString("userGroup"), UserGroup.class) : userGroup;
				// Unlike the other fields, a missing key clears the cache, so the next instance
				// getLetterSections call rebuilds it.
				letterSections = jsonDescArray.containsKey("letterSections") ? JSON.parseObject(jsonDescArray.getString("letterSections"), new TypeReference<List<LetterSection>>(){}) : null;
				// fastjson turns the stored 0 written for a null time into a Date at epoch 0, not
				// back into null.
				lastGetMembersTime = jsonDescArray.containsKey("lastGetMembersTime") ? jsonDescArray.getDate("lastGetMembersTime") : lastGetMembersTime;
				membersVersion = jsonDescArray.containsKey("membersVersion") ? jsonDescArray.getLong("membersVersion") : membersVersion;
				orgVersion = jsonDescArray.containsKey("orgVersion") ? jsonDescArray.getLong("orgVersion") : orgVersion;
				statusVersion = jsonDescArray.containsKey("statusVersion") ? jsonDescArray.getLong("statusVersion") : statusVersion;
				
				lastInfoMD5 = Md5.encode(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * True when this team's id appears in the team list held by LoginInformation.
     */
    public boolean isDiscussion() {
    	List<Long> teams = LoginInformation.getInstance().getTeams();
    	return teams.contains(getId());
    }
    
    /**
     * Created on demand so callers never get null; once created, toJSONString writes its JSON
     * instead of "{}".
     */
    public FamilyRelations getFamilyRelations() {
    	if (familyRelations == null) {
    		familyRelations = new FamilyRelations();
    	}
		return familyRelations;
	}
    
    public UserTeamDuties getUserTeamDuties() {
    	if (userTeamDuties == null) {
    		userTeamDuties = new UserTeamDuties();
    	}
		return userTeamDuties;
	}
    
    /**
     * May return null until setTeamMembers or fromJSONString fills it.
     */
    public Map<Long, String> getIdentities() {
		return identities;
	}
    
    public Map<Long, MemberIdentity> getMemberIdentities() {
		return memberIdentities;
	}
    
    public MemberIdentity getMemberIdentity(long userId) {
    	if (memberIdentities != null && memberIdentities.containsKey(userId)) {
    		return memberIdentities.get(userId);
    	}
    	return null;
    }
    
    /**
     * Joins the names of the member's identity ids with commas, skipping ids that have no name.
     * Example: the member has ids [3, 5] and the names map is {3: "Teacher"}, so the result is
     * "Teacher". Without an entry the result is "".
     */
    public String getMemberIdentitiesName(long userId) {
    	String result = "";
    	// 用户标签
		if (memberIdentities != null && memberIdentities.containsKey(userId)) {
			MemberIdentity mi = memberIdentities.get(userId);
			if (mi != null) {
		    	for (int i = 0; i < mi.getIdentities().size(); i++) {
		    		// Widened to long and boxed as Long because the maps are keyed by Long; an
		    		// Integer key would never equal a Long key.
		    		Long identity = (long) mi.getIdentities().get(i);
		    		if (this.getIdentities().containsKey(identity)) {
		    			if (result != "") {
		    				result += ",";
		    			}
		    			result += this.getIdentities().get(identity);
		    		}
		    	}
			}
		}
		return result;
    }
    
    /**
     * False when the member has no identity entry at all.
     */
    public boolean memberContainsIdentity(long user, int identity) {
    	if (memberIdentities == null || !memberIdentities.containsKey(user) || memberIdentities.get(user) == null) {
    		return false;
    	}
    	return memberIdentities.get(user).containsIdentity(identity);
    }

    /**
     * Remark pinyin is computed outside the lock, and then all seven references are swapped
     * together so the synchronized getters never see a mix of old and new data. The lists and maps
     * are stored as given, and remarks must not be null.
     */
    public void setTeamMembers(final ArrayList<Long> members, final ArrayList<Long> managers, final ArrayList<Long> gags,
    		final HashMap<Long, String> remarks, final HashMap<Long, String> identities, 
    		final HashMap<Long, MemberIdentity> memberIdentities) {
    	final HashMap<Long, String> remarksPinyin = new HashMap<Long, String>();
    	for (Long id: remarks.keySet()) {
    		remarksPinyin.put(id, PinYinUtil.toPinYin(remarks.get(id)));
    	}
    	synchronized (this) {
    		this.memberList = members;
    		this.managerList = managers;
    		this.gagList = gags;
    		this.remarks = remarks;
    		this.remarksPinYin = remarksPinyin;
    		this.identities = identities;
    		this.memberIdentities = memberIdentities;
    	}
    }

    /**
     * Resets the status of every member found among the contacts; unknown ids are skipped.
     */
    public void clearUserState() {
		if (memberList != null) {
			for (long userId: memberList) {
				User c = OnlineUserManager.getInstance().getContactById(userId, true, true);
				if (c != null) {
					c.resetStatus();
				}
			}
		}
	}
    
	public UserGroup getUserGroup() {
		synchronized (this) {
			if (userGroup == null) {
				userGroup = new UserGroup();
			}
			return userGroup;
		}
	}

	public void setUserGroup(UserGroup userGroup) {
		synchronized (this) {
			this.userGroup = userGroup;
		}
	}

	/**
	 * Depth-first search by id: first the root group, then each child, then the child's own
	 * subtree through UserGroup.getGroup. The root is created on demand. Returns null if nothing
	 * matches.
	 */
	public UserGroup getGroup(long id) {
		synchronized (getUserGroup()) {
			if (userGroup.getId() == id) {
				return userGroup;
			}
			for (UserGroup g: userGroup.getGroups()) {
				if (g.getId() == id) {
					return g;
				} else {
					UserGroup r = g.getGroup(id);
					if (r != null) {
						return r;
					}
				}
			}
			return null;
		}
	}
	
	public Map<Long, String> getRemarksPinYin() {
		return remarksPinYin;
	}
	
	/**
	 * Lazily creates an empty list so this never returns null, unlike getGagList and getRemarks.
	 */
	public List<Long> getMemberList()
	{
		synchronized (this) {
			if (memberList == null) {
				memberList = new ArrayList<Long>();
			}
			return memberList;
		}
	}

	public List<Long> getManagerList()
	{
		synchronized (this) {
			if (managerList == null) {
				managerList = new ArrayList<Long>();
			}
			return managerList;
		}
	}
	
	public List<Long> getGagList() {
		synchronized (this) {
			return gagList;
		}
	}
	
	public Map<Long, String> getRemarks() {
		synchronized (this) {
			return remarks;
		}
	}

	public Date getLastGetMembersTime() {
		return lastGetMembersTime;
	}

	public void setLastGetMembersTime(Date lastGetMembersTime) {
		this.lastGetMembersTime = lastGetMembersTime;
	}

	public long getStatusVersion() {
		return statusVersion;
	}

	public void setStatusVersion(long statusVersion) {
		this.statusVersion = statusVersion;
	}

	public long getMembersVersion() {
		return membersVersion;
	}
	
	public void setMembersVersion(long membersVersion) {
		this.membersVersion = membersVersion;
	}
	
	public long getOrgVersion() {
		return orgVersion;
	}

	public void setOrgVersion(long orgVersion) {
		this.orgVersion = orgVersion;
	}

	public long getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(long schoolId) {
		this.schoolId = schoolId;
	}

	/**
	 * Replaces null with "" and keeps it.
	 */
	public String getSchoolName() {
		if (schoolName == null) {
			schoolName = "";
		}
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public boolean isCertified() {
		return certified;
	}

	public void setCertified(boolean certified) {
		this.certified = certified;
	}

	public TeamType getType()
	{
		return type;
	}

	public void setType(TeamType type)
	{
		this.type = type;
	}

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}
	
	public BaiduLocation getLocation() {
		return location;
	}

	public void setLocation(BaiduLocation location) {
		this.location = location;
	}

	/**
	 * value() is the number stored in JSON. valueOf(int) maps it back, for example 99 to ORG and 7
	 * to TEAM.
	 */
	public enum TeamType {
		TEAM(0),
		CLASS(1),
		GROUP(2),
		ORG(99),
		DISABLE(100);
		
		private int value = 0;

		private TeamType(int value) {
			this.value = value;
		}

		public static TeamType valueOf(int value) {
			switch (value) {
			case 0:
				return TEAM;
			case 1:
				return CLASS;
			case 2:
				return GROUP;
			case 99:
				return ORG;
			case 100:
				return DISABLE;
			default:
				return TEAM;
			}
		}
		
		/**
		 * Only CLASS gets the class label; every other value uses the team label.
		 */
		public String toString(Context context) {
			switch (value) {
			case 0:
				return context.getString(R.string.address_book_group_team);
			case 1:
				return context.getString(R.string.address_book_group_class);
			case 2:
			case 99:
			case 100:
				return context.getString(R.string.address_book_group_team);
			default:
				return context.getString(R.string.address_book_group_team);
			}
		};
		
		public int value() {
			return this.value;
		}
	}
	
	/**
	 * Computed lazily from name by joining the first two elements returned by PinYinUtil, then
	 * cached. It is not saved, and null becomes "".
	 */
	public String getNamePinYin() {
		if (namePinYin == null || namePinYin.length() == 0) {
			String[] result = PinYinUtil.toPinYinArray(name);
			if (result != null)
				namePinYin = result[0] + result[1];
		}
		return namePinYin == null ? "" : namePinYin;
	}

	/**
	 * Computed and cached like the name pinyin, but also saved unless a save lock is held. It can
	 * still return null when no pinyin can be made.
	 */
	public String getRemarkPinYin() {
		if (remarkPinYin == null || remarkPinYin.length() == 0) {
			String[] result = PinYinUtil.toPinYinArray(remark);
			if (result != null) {
				remarkPinYin = result[0] + result[1];
				if (lockSaveDB.get() <= 0) {
					TeamManager.getInstance().saveTeam(this);
				}
			}
		}
		return remarkPinYin;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public long getOwner() {
		return owner;
	}

	public void setOwner(long owner) {
		this.owner = owner;
	}
	
	public int getMaxMembers() {
		return maxMembers;
	}

	public void setMaxMembers(int maxMembers) {
		this.maxMembers = maxMembers;
	}

	public String getName() {
		return name == null ? "" : name;
	}

	public void setName(String name) {
		// Only a real change clears the cached pinyin and marks nameChanged.
		if (this.name == null || !this.name.equals(name)) {
			this.name = name;
			this.namePinYin = null;
			this.nameChanged = true;
		}
	}

	public String getPhoto() {
		return photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		// Clearing remarkPinYin makes the next getRemarkPinYin call recompute it and save.
		if (this.remark == null || !this.remark.equals(remark)) {
			this.remark = remark;
			this.remarkPinYin = null;
		}
	}

	public long getGroupID() {
		return groupID;
	}

	public void setGroupID(long groupID) {
		this.groupID = groupID;
	}
	
	/**
	 * Returns "" when there is no photo. Otherwise it builds a storage key, for example id 42 with
	 * photo "a.jpg" gives "teams/42/photos/a.jpg", and lets LoginInformation turn that key into a
	 * URL.
	 */
	public String getPhotoURL() {
		String result;
    	String key;
    	if (photo == null || photo.length() == 0) {
    		result = "";
    	} else {
			key = "teams/" + getId() + "/photos/" + photo;
	       	LoginInformation loginInfo = LoginInformation.getInstance();
	        result = loginInfo.buildPhotoUploadUrl(key);
    	}
		return result;
	}
}
