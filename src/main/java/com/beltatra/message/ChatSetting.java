package com.beltatra.message;

import java.io.Serializable;

/**
 * The per-chat settings of one conversation: muted (do not alert) and pinned (always on top).
 */
public final class ChatSetting implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean doNotAlert;
	private boolean alwaysOnTop;

	public ChatSetting() {
	}

	public ChatSetting(boolean alwaysOnTop, boolean doNotAlert) {
		this.alwaysOnTop = alwaysOnTop;
		this.doNotAlert = doNotAlert;
	}

	public final boolean isDoNotAlert() {
		return doNotAlert;
	}

	public final void setDoNotAlert(boolean doNotAlert) {
		this.doNotAlert = doNotAlert;
	}

	public final boolean isAlwaysOnTop() {
		return alwaysOnTop;
	}

	public final void setAlwaysOnTop(boolean alwaysOnTop) {
		this.alwaysOnTop = alwaysOnTop;
	}
}
