/*
 * Holds a named contact group, its expanded state and the ids of the teams in it. getTeams creates
 * the list on first use, so addTeam and delTeam also work on a new group, while clear empties the
 * list only if it already exists.
 */
package com.beltatra.message;

import java.io.Serializable;
import java.util.ArrayList;

public final class ContactGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final long DEFAULT_TEAM_GROUP_ID = 0;
	public static final long DEFAULT_DISCUSSION_GROUP_ID = -1;
	private long id;
	private String name;
	private ArrayList<Long> teams;
	private boolean expanded;
	public final boolean isExpanded() {
		return expanded;
	}

	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id =id;
	}
	
	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final ArrayList<Long> getTeams() {
	    if(teams==null) {
	        teams = new ArrayList<Long>();
	    }
	    return teams;
    }

    public final void clear() {
        if(teams!=null) {
            teams.clear();
        }
    }
    
    /**
     * indexOf boxes the id to a Long, and Long equality compares values, so a team already in the
     * list is not added a second time.
     */
    public final void addTeam(TeamInfo team){
		int index = getTeams().indexOf(team.getId());
		if (index < 0){
			getTeams().add(team.getId());
		}
	}

	public final void delTeam(TeamInfo team){
		int index = getTeams().indexOf(team.getId());
		if (index >= 0){
			// The cast to Long selects remove(Object), so the id is removed as a value and not
			// used as a list index.
			getTeams().remove((Long)team.getId());
		}
	}
}
