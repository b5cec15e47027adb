/*
 * Lists the permissions a team role can hold, and gives each constant a readable label for display
 * through displayName.
 */
package com.garberia.voidcraft;

public enum TeamRole {
    INVITE, KICK, SET_HOME, DELETE_HOME,
    PROMOTE, DEMOTE, RENAME, DISBAND,
    CHAT, TELEPORT_HOME, MANAGE_ROLES;

    /**
     * The switch expression has no default, so a new constant without a matching case will not
     * compile.
     */
    public String displayName() {
        return switch (this) {
            case INVITE        -> "Invite Players";
            case KICK          -> "Kick Members";
            case SET_HOME      -> "Set Team Home";
            case DELETE_HOME   -> "Delete Team Home";
            case PROMOTE       -> "Promote Members";
            case DEMOTE        -> "Demote Members";
            case RENAME        -> "Rename Team";
            case DISBAND       -> "Disband Team";
            case CHAT          -> "Team Chat";
            case TELEPORT_HOME -> "Teleport to Home";
            case MANAGE_ROLES  -> "Manage Roles";
        };
    }
}
