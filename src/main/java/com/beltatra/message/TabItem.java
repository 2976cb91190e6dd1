package com.beltatra.message;

public final class TabItem {
    
    public String icon;
    public String title;
    public int position;
    public boolean visible;
    public String url;
    public TabType tabType;
    public int count;
    
    public enum TabType {
        /**
         * Built-in tabs use negative codes and link tabs use 0. Any unknown code maps to LINK.
         */
        LINK(0), FRIENDS(-1), TEAMS(-2), STRUCTURES(-3), SUBSCRIPTIONS(-4);

        private int value = 0;

        TabType(int value) {
            this.value = value;
        }

        public static TabType valueOf(int value) {
            switch (value) {
            case 0:
                return LINK;
            case -1:
                return FRIENDS;
            case -2:
                return TEAMS;
            case -3:
                return STRUCTURES;
            case -4:
                return SUBSCRIPTIONS;
            default:
                return LINK;
            }
        }
    }
}
