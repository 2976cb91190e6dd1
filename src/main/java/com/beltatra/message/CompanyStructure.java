package com.beltatra.message;

import com.beltatra.api.TeamManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the company structure: child nodes in groups and the ids of the teams (orgs) hung on
 * this node. Saved by ContactManager with ObjectOutputStream.
 */
public final class CompanyStructure implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private String name;
	private double order;
	private int level;
	private boolean hideAllOrgs;
	private boolean structure;
	private ArrayList<CompanyStructure> groups = new ArrayList<CompanyStructure>();
	private ArrayList<Long> teams = new ArrayList<Long>();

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

	public final boolean isHideAllOrgs() {
		return hideAllOrgs;
	}

	public final void setHideAllOrgs(boolean hideAllOrgs) {
		this.hideAllOrgs = hideAllOrgs;
	}

	/**
	 * True for a top-level structure node.
	 */
	public final boolean isStructure() {
		return structure;
	}

	public final void setStructure(boolean structure) {
		this.structure = structure;
	}

	public final List<CompanyStructure> getGroups() {
		return groups;
	}

	public final List<Long> getTeams() {
		return teams;
	}

	public final void addGroup(CompanyStructure group) {
		groups.add(group);
	}

	/**
	 * A team already on this node is not added twice.
	 */
	public final void addTeam(TeamInfo team) {
		if (!teams.contains(team.getId())) {
			teams.add(team.getId());
		}
	}

	public final boolean hasTeam(TeamInfo team) {
		if (teams.contains(team.getId())) {
			return true;
		}
		for (CompanyStructure group : groups) {
			if (group.hasTeam(team)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The number of teams on this node and all nodes below it.
	 */
	public final int getCount() {
		int count = teams.size();
		for (CompanyStructure group : groups) {
			count += group.getCount();
		}
		return count;
	}

	/**
	 * The ids of the teams in this tree, each once, whose loaded team lists the user as a member
	 * or in its organisation.
	 */
	public final List<Long> getUserTeams(long userId) {
		List<Long> result = new ArrayList<Long>();
		collectUserTeams(userId, result);
		return result;
	}

	private void collectUserTeams(long userId, List<Long> result) {
		for (Long teamId : teams) {
			TeamInfo team = TeamManager.getInstance().getTeam(teamId, false);
			if (team != null && !result.contains(teamId)
					&& (team.getMemberList().contains(userId) || team.getUserGroup().getGroups(userId).size() > 0)) {
				result.add(teamId);
			}
		}
		for (CompanyStructure group : groups) {
			group.collectUserTeams(userId, result);
		}
	}
}
