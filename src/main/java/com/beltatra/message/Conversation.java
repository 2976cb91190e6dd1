package com.beltatra.message;

import android.content.Context;

import com.beltatra.api.AppRegistry;
import com.beltatra.api.TeamManager;
import com.beltatra.api.OnlineUserManager;
import com.beltatra.db.MessageDao;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the recent-chat list: the chat (category and target id), the time of its last
 * activity and the to-do mark. Its message, unread and @me counts come from the message store.
 */
public final class Conversation implements Serializable {

	private static final long serialVersionUID = 1L;
	private Message2.ChatType category = Message2.ChatType.USER_MESSAGE;
	private long categoryID;
	private Date date;
	private boolean todo;

	public final Message2.ChatType getCategory() {
		return category;
	}

	public final void setCategory(Message2.ChatType category) {
		this.category = category;
	}

	public final long getCategoryID() {
		return categoryID;
	}

	public final void setCategoryID(long categoryID) {
		this.categoryID = categoryID;
	}

	public final Date getDate() {
		return date;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	public final boolean isTodo() {
		return todo;
	}

	public final void setTodo(boolean todo) {
		this.todo = todo;
	}

	/**
	 * The user, team or app the chat is with, or null when it is not known here.
	 */
	public final Object getTarget(Context context) {
		switch (category) {
		case USER_MESSAGE:
			return OnlineUserManager.getContactById(categoryID, false, true);
		case TEAM_MESSAGE:
			return TeamManager.getTeam(categoryID, false);
		case APP_MESSAGE:
			return AppRegistry.getInstance().findApp(categoryID);
		default:
			return null;
		}
	}

	/**
	 * The newest message of the chat that is not deleted, or null.
	 */
	public final Message2 getMessage(Context context) {
		return MessageDao.getInstance().getLatestMessage(category, categoryID);
	}

	public final int getUnreadCount(Context context) {
		return MessageDao.getInstance().getUnreadCount(category, categoryID);
	}

	/**
	 * The number of unread messages that mention the current user.
	 */
	public final int getHasAtMe(Context context) {
		return MessageDao.getInstance().getAtMeUnreadCount(category, categoryID);
	}
}
