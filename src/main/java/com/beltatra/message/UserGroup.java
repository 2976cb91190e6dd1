package com.beltatra.message;

import android.content.Context;

import com.beltatra.api.OnlineUserManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of a user tree: friend groups, a team's organisation (branches) or the company
 * structure. users holds user ids in display order, groups the child nodes. Saved both with
 * ObjectOutputStream (ContactManager) and as fastjson bean text (TeamInfo).
 */
public final class UserGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private String name;
	private double order;
	private int level;
	private long teamId;
	private long topId = -1;
	private boolean expanded;
	private ArrayList<Long> users;
	private ArrayList<UserGroup> groups;

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final String getName() {
		return name == null ? "" : name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final double getOrder() {
		return order;
	}

	public final void setOrder(double order) {
		this.order = order;
	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int level) {
		this.level = level;
	}

	public final long getTeamId() {
		return teamId;
	}

	public final void setTeamId(long teamId) {
		this.teamId = teamId;
	}

	public final long getTopId() {
		return topId;
	}

	public final void setTopId(long topId) {
		this.topId = topId;
	}

	public final boolean isExpanded() {
		return expanded;
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Created on first use, so it never returns null.
	 */
	public final ArrayList<Long> getUsers() {
		if (users == null) {
			users = new ArrayList<Long>();
		}
		return users;
	}

	public final void setUsers(ArrayList<Long> users) {
		this.users = users;
	}

	public final ArrayList<UserGroup> getGroups() {
		if (groups == null) {
			groups = new ArrayList<UserGroup>();
		}
		return groups;
	}

	public final void setGroups(ArrayList<UserGroup> groups) {
		this.groups = groups;
	}

	/**
	 * A user already in this group is not added twice.
	 */
	public final void addUser(long userId) {
		if (!getUsers().contains(userId)) {
			getUsers().add(userId);
		}
	}

	public final void addUser(User user) {
		addUser(user.id);
	}

	/**
	 * Removes the user from this group and from every group below it.
	 */
	public final void removeUser(User user) {
		getUsers().remove(Long.valueOf(user.id));
		for (UserGroup group : getGroups()) {
			group.removeUser(user);
		}
	}

	public final void addGroup(UserGroup group) {
		getGroups().add(group);
	}

	/**
	 * Empties users and child groups; id, name and the flags stay.
	 */
	public final void clear() {
		getUsers().clear();
		getGroups().clear();
	}

	public final boolean hasUser(User user) {
		if (user == null) {
			return false;
		}
		if (getUsers().contains(user.id)) {
			return true;
		}
		for (UserGroup group : getGroups()) {
			if (group.hasUser(user)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The number of distinct users in this group and all groups below it.
	 */
	public final int getCount() {
		Set<Long> ids = new HashSet<Long>();
		collectUsers(ids);
		return ids.size();
	}

	private void collectUsers(Set<Long> ids) {
		ids.addAll(getUsers());
		for (UserGroup group : getGroups()) {
			group.collectUsers(ids);
		}
	}

	/**
	 * Searches this group and, depth first, the groups below it. Null when no group has the id.
	 */
	public final UserGroup getGroup(long groupId) {
		if (id == groupId) {
			return this;
		}
		for (UserGroup group : getGroups()) {
			UserGroup result = group.getGroup(groupId);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * The groups, this one included, that list the user directly.
	 */
	public final List<UserGroup> getGroups(long userId) {
		List<UserGroup> result = new ArrayList<UserGroup>();
		if (getUsers().contains(userId)) {
			result.add(this);
		}
		for (UserGroup group : getGroups()) {
			result.addAll(group.getGroups(userId));
		}
		return result;
	}

	/**
	 * One path per branch that lists the user, from the first level below this group down to the
	 * branch, joined with "/". For example "Sales/North". Users listed only at this level give no
	 * path.
	 */
	public final List<String> getBranches(long userId) {
		List<String> result = new ArrayList<String>();
		for (UserGroup group : getGroups()) {
			group.collectBranches(userId, "", result);
		}
		return result;
	}

	private void collectBranches(long userId, String prefix, List<String> result) {
		String path = prefix.length() > 0 ? prefix + "/" + getName() : getName();
		if (getUsers().contains(userId)) {
			result.add(path);
		}
		for (UserGroup group : getGroups()) {
			group.collectBranches(userId, path, result);
		}
	}

	/**
	 * Sorts the users by their sort string (online state, then pinyin); users unknown to the
	 * cache go last. Child groups are sorted the same way.
	 */
	public final void sort(Context context) {
		Collections.sort(getUsers(), new Comparator<Long>() {
			@Override
			public int compare(Long id1, Long id2) {
				User user1 = OnlineUserManager.getContactById(id1, false, true);
				User user2 = OnlineUserManager.getContactById(id2, false, true);
				String key1 = user1 == null ? "~" : user1.getSortString();
				String key2 = user2 == null ? "~" : user2.getSortString();
				return key1.compareTo(key2);
			}
		});
		for (UserGroup group : getGroups()) {
			group.sort(context);
		}
	}
}
