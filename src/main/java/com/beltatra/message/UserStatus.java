/*
 * Holds a user's presence as three enum fields: client type, state and operating system. Each
 * nested enum carries an integer code and a static valueOf(int) that maps codes back to constants,
 * with a fallback constant for unknown codes. getStateString turns the state into localized
 * resource text, and getOSTypeString turns the operating system into a fixed label.
 */
package com.beltatra.message;

import android.content.Context;

import java.io.Serializable;

import vos.hs.R;

public final class UserStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 终端类型
	 */
	private ClientType clientType;

	/**
	 * 状态类型
	 */
	private StateType stateType;

	/**
	 * 操作系统类型
	 */
	private OsType osType;

	public final ClientType getClientType() {
		return clientType;
	}

	public final void setClientType(ClientType clientType) {
		this.clientType = clientType;
	}

	public final StateType getStateType() {
		return stateType;
	}

	public final void setStateType(StateType stateType) {
		this.stateType = stateType;
	}

	public final OsType getOsType() {
		return osType;
	}

	public final void setOsType(OsType osType) {
		this.osType = osType;
	}

	/**
	 * stateType must be set first, because switching on a null enum throws NullPointerException.
	 * HIDDEN reuses the offline string, and NONE falls to default, which gives an empty string.
	 */
	public final String getStateString(Context context) {
		String stateText = "";
		switch (stateType) {
		case ONLINE:
			stateText = context.getResources().getString(R.string.state_online);
			break;
		case OFFLINE:
			stateText = context.getResources().getString(R.string.state_offline);;
			break;
		case LEAVE:
			stateText = context.getResources().getString(R.string.state_leave);;
			break;
		case BUSY:
			stateText = context.getResources().getString(R.string.state_busy);;
			break;
		case HIDDEN:
			stateText = context.getResources().getString(R.string.state_offline);;
			break;
		case NOT_DISTURB:
			stateText = context.getResources().getString(R.string.state_not_disturb);;
			break;
		default:
			break;
		}
		return stateText;
	}
	
	/**
	 * osType must be non-null for the same reason. UNKNOWN falls to default and yields an empty
	 * string.
	 */
	public final String getOSTypeString(Context context) {
		String osStr = "";
		switch (osType) {
		case WINDOWS:
			osStr = "PC";
			break;
		case IOS:
			osStr = "iPhone";
			break;
		case ANDROID:
			osStr = "Android";
			break;
		case WIN_PHONE:
			osStr = "WinPhone";
			break;
		case MAC_OS:
			osStr = "Mac";
			break;
		case LINUX:
			osStr = "Linux";
			break;
		default:
			break;
		}
		return osStr;
	}
	
	public enum ClientType {
		PC(0), MOBILE(1);
		private int value = 0;

		private ClientType(int value) {
			this.value = value;
		}

		/**
		 * Overloads the compiler-generated valueOf(String). Any code other than 0 or 1, including
		 * negative ones, maps to PC.
		 */
		public static ClientType valueOf(int value) {
			switch (value) {
			case 0:
				return PC;
			case 1:
				return MOBILE;
			default:
				return PC;

			}
		}

		public final int value() {
			return this.value;
		}
	}

	public enum StateType {
		OFFLINE(0), ONLINE(1), LEAVE(2), BUSY(3), NOT_DISTURB(4), HIDDEN(5), NONE(-1);
		private int value = 0;

		private StateType(int value) {
			this.value = value;
		}

		/**
		 * Codes outside 0–5 map to NONE, whose own code is -1, so valueOf(value()) returns the
		 * same constant for every constant.
		 */
		public static StateType valueOf(int value) {
			switch (value) {
			case 0:
				return OFFLINE;
			case 1:
				return ONLINE;
			case 2:
				return LEAVE;
			case 3:
				return BUSY;
			case 4:
				return NOT_DISTURB;
			case 5:
				return HIDDEN;
			default:
				return NONE;

			}
		}

		public final int value() {
			return this.value;
		}
	}

	public enum OsType {
		UNKNOWN(0), WINDOWS(1), IOS(2), ANDROID(3), WIN_PHONE(4), MAC_OS(5), LINUX(6);

		private int value = 0;

		private OsType(int value) {
			this.value = value;
		}
		
		/**
		 * Codes outside 0–6 fall back to UNKNOWN, whose code is 0, so every constant round-trips
		 * through value() and valueOf(int).
		 */
		public static OsType valueOf(int value) {
			switch (value) {
			case 0:
				return UNKNOWN;
			case 1:
				return WINDOWS;
			case 2:
				return IOS;
			case 3:
				return ANDROID;
			case 4:
				return WIN_PHONE;
			case 5:
				return MAC_OS;
			case 6:
				return LINUX;

			default:
				return UNKNOWN;
			}
		}

		public final int value() {
			return this.value;
		}
	}
}
