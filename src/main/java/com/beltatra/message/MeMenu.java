package com.beltatra.message;

/**
 * One row of the "me" tab: a section header (isSection, with its title) or an item of a type.
 * LINK items open url in the browser.
 */
public final class MeMenu {
	public boolean isSection;
	public String title = "";
	public String icon = "";
	public String url = "";
	public MenuType type = MenuType.LINK;

	public enum MenuType {
		LINK, FILES, ABOUT, SETS, UPDATE, CHANGE_HEADIMAGE, CHANGE_PASSWORD;

		/**
		 * Matches the name ignoring case; anything else is LINK.
		 */
		public static MenuType valueOfString(String name) {
			for (MenuType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return LINK;
		}
	}
}
