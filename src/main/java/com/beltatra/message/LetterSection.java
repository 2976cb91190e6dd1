package com.beltatra.message;

import java.util.ArrayList;

/**
 * One first-letter section of an indexed member list: the letter ("A" to "Z", "#" or "↑") and
 * the ids of its users. Stored as fastjson bean text inside TeamInfo.
 */
public final class LetterSection {
	private String letter;
	private ArrayList<Long> users = new ArrayList<Long>();

	public final String getLetter() {
		return letter;
	}

	public final void setLetter(String letter) {
		this.letter = letter;
	}

	public final ArrayList<Long> getUsers() {
		return users;
	}

	public final void setUsers(ArrayList<Long> users) {
		this.users = users == null ? new ArrayList<Long>() : users;
	}
}
