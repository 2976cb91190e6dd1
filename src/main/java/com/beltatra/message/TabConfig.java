/*
 * Holds one tab's settings as public fields, with its kind as a TabType, which converts a numeric
 * code or a name to a constant.
 */
package com.beltatra.message;

public final class TabConfig {
    
    public String icon;
    public String name;
    public int position;
    public boolean hide;
    public boolean firstOpen;
    public String url;
    public TabType type;
    public int count;
    
    public enum TabType {
        /**
         * Built-in tabs use negative codes and web tabs use 0. Any unknown code or name maps to CUSTOM.
         */
        CUSTOM(0), MESSAGE(-1), CONTACTS(-2), APP(-3), ME(-4), MOMENTS(-5);

        private int value = 0;

        TabType(int value) {
            this.value = value;
        }

        /**
         * Example: -3 gives APP and 7 gives CUSTOM; this switch and the codes given to the
         * constants must be kept in step by hand.
         */
        public static TabType valueOf(int value) {
            switch (value) {
            case 0:
                return CUSTOM;
            case -1:
                return MESSAGE;
            case -2:
                return CONTACTS;
            case -3:
                return APP;
            case -4:
                return ME;
            case -5:
                return MOMENTS;
            default:
                return CUSTOM;
            }
        }

        /**
         * Case is ignored, so "moments" gives MOMENTS; null equals no name and gives CUSTOM.
         */
        public static TabType valueOfString(String name) {
            for (TabType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return CUSTOM;
        }
    }
}
