package com.beltatra.api;

/**
 * Clears what the contact lists keep in memory when the account has no teams: the cached users
 * and the built structure and team indexes.
 */
public final class ContactCache {

    private ContactCache() {
    }

    public static void clearAll() {
        OnlineUserManager.clearCaches();
        OnlineUserManager.getInstance().onlineUsers.clear();
    }

    public static void clearIndexes() {
        ContactManager manager = ContactManager.getInstance();
        manager.allStructures.clear();
        manager.myTeams.clear();
        manager.myTeamIds.clear();
        manager.joinedTeams.clear();
        manager.ungroupedTeams.clear();
        manager.openTeams.clear();
    }
}
