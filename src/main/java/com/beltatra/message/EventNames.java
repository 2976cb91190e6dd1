/*
 * Builds the action name strings for the app's events by joining a shared prefix, a dot and a
 * fixed suffix. The prefix is a public static field that must be set before any getter is used.
 * Each getter rebuilds its string on every call, so a later change of prefix changes every result
 * after it. No string is cached here, and each getter only concatenates.
 */
package com.beltatra.message;

public final class EventNames {
	
	/**
	 * Set by the host code; every action string depends on it, e.g. prefix "a.b" makes
	 * getLoginResultAction return "a.b.loginResult".
	 */
	public static String prefix;
	
	/**
	 * The prefix is stored without a trailing dot, and this getter adds it; every other getter
	 * goes through here instead of reading the field.
	 */
	public static String getPrefix() {
		return prefix + ".";
	}

	/**
	 * The three alarm actions use upper-case suffixes, unlike the camel-case suffixes below; each
	 * getter returns its suffix exactly as written.
	 */
	public static String getServiceAlarmAction() {
		return getPrefix() + "ACTION_IM_CLIENT_SERVICE_ALARM";
	}

	public static String getNotifyClientAlarmAction() {
		return getPrefix() + "ACTION_IM_CLIENT_NOTIFY_CLIENT_ALARM";
	}

	public static String getCheckingClientAlarmAction() {
		return getPrefix() + "ACTION_IM_CLIENT_CHECKING_CLIENT_ALARM";
	}
	
	public static String getCoreServiceReadyAction() {
		return getPrefix() + "coreServiceReady";
	}
	public static String getDownloadingTeamsAction() {
		return getPrefix() + "downloadingTeams";
	}
	public static String getLoginResultAction() {
		return getPrefix() + "loginResult";
	}
	public static String getAuthorizeSuccessAction() {
		return getPrefix() + "authorizeSuccess";
	}
	public static String getResultAction() {
		return getPrefix() + "result";
	}
	public static String getStateCodeAction() {
		return getPrefix() + "stateCode";
	}
	public static String getTabsReadyAction() {
		return getPrefix() + "tabsReady";
	}
	public static String getFriendReadyAction() {
		return getPrefix() + "friendReady";
	}
	public static String getCompanyReadyAction() {
		return getPrefix() + "companyReady";
	}
	public static String getStructureReadyAction() {
		return getPrefix() + "structureReady";
	}
	public static String getTeamReadyAction() {
		return getPrefix() + "teamReady";
	}
	public static String getStatusReadyAction() {
		return getPrefix() + "statusReady";
	}
	public static String getMyInfoReadyAction() {
		return getPrefix() + "myInfoReady";
	}
	public static String getUserBaseInfoReadyAction() {
		return getPrefix() + "userBaseInfoReady";
	}
	public static String getRecentMessagesChangedAction() {
		return getPrefix() + "recentMessagesChanged";
	}
	public static String getMeMenusReadyAction() {
		return getPrefix() + "meMenusReady";
	}
	public static String getContactsMenusReadyAction() {
		return getPrefix() + "contactsMenusReady";
	}
	public static String getAppsReadyAction() {
		return getPrefix() + "appsReady";
	}
	public static String getAppsBadgesReadyAction() {
		return getPrefix() + "appsBadgesReady";
	}
	public static String getAppBadgeChangeAction() {
		return getPrefix() + "appBadgeChange";
	}
	public static String getCheckUpdateAction() {
		return getPrefix() + "checkUpdate";
	}
	public static String getMessageCanceledAction() {
		return getPrefix() + "messageCanceled";
	}
	public static String getMessageSendAction() {
		return getPrefix() + "messageSend";
	}
	/**
	 * messageSendUUID is a different suffix from messageSend, so the two strings never compare
	 * equal; new getters need suffixes unique from all existing ones.
	 */
	public static String getMessageSendUuidAction() {
		return getPrefix() + "messageSendUUID";
	}
	public static String getSessionFailAction() {
		return getPrefix() + "sessionFail";
	}
	public static String getHttp401Action() {
		return getPrefix() + "http401";
	}
	public static String getNotifyClientStateChangedAction() {
		return getPrefix() + "notifyClientStateChanged";
	}
	public static String getFileUploadProgressChangedAction() {
		return getPrefix() + "fileUploadProgressChanged";
	}
	public static String getFileUploadMissionIdAction() {
		return getPrefix() + "fileUploadMissionID";
	}
	public static String getMessageStateChangedAction() {
		return getPrefix() + "messageStateChanged";
	}
	/**
	 * Suffixes are compared as whole strings, so letter case matters: messageUUID here and a
	 * hypothetical messageUuid would be different actions.
	 */
	public static String getMessageUuidAction() {
		return getPrefix() + "messageUUID";
	}
	public static String getVoicePlayStoppedAction() {
		return getPrefix() + "voicePlayStopped";
	}
	public static String getVoicePlayUuidAction() {
		return getPrefix() + "voicePlayUUID";
	}
	public static String getVoicePlayFileNameAction() {
		return getPrefix() + "voicePlayFileName";
	}
	public static String getVoicePlayCompleteAction() {
		return getPrefix() + "voicePlayComplete";
	}
	public static String getLoginImIdAction() {
		return getPrefix() + "loginIMID";
	}
	public static String getLoginImPassAction() {
		return getPrefix() + "loginIMPass";
	}
	public static String getUserOnlineTimeAction() {
		return getPrefix() + "userOnlineTime";
	}
	public static String getUserCardInfoAction() {
		return getPrefix() + "userCardInfo";
	}
	public static String getUserIdAction() {
		return getPrefix() + "userId";
	}
	public static String getTeamCardInfoAction() {
		return getPrefix() + "teamCardInfo";
	}
	public static String getTeamMemberReadyAction() {
		return getPrefix() + "teamMemberReady";
	}
	public static String getTeamMemberFailAction() {
		return getPrefix() + "teamMemberFail";
	}
	public static String getTeamIdAction() {
		return getPrefix() + "teamId";
	}
	public static String getFoundNewVersionAction() {
		return getPrefix() + "foundNewVersion";
	}
	public static String getCallHangupAction() {
		return getPrefix() + "callHangup";
	}
	public static String getCallCallingAction() {
		return getPrefix() + "callCalling";
	}
	public static String getCallErrorAction() {
		return getPrefix() + "callError";
	}
	/**
	 * callErrorID and callError differ only by the ID ending, and they stay distinct strings.
	 */
	public static String getCallErrorIdAction() {
		return getPrefix() + "callErrorID";
	}
	/**
	 * The plain success suffix is separate from getResultAction's result suffix.
	 */
	public static String getSuccessAction() {
		return getPrefix() + "success";
	}
}
