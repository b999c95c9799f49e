/*
 * Describes one friend request: its id, channel, direction and three status flags.
 */
package com.alrafen.alrafen.model;

public class FriendRequest {

    String id;
    Boolean pending;
    Boolean accepted;
    Boolean revoked;
    String channel;
    String direction;

    public String getId() {
        return id;
    }

    /**
     * The flags are boxed Booleans; each is-getter unboxes its flag, so a null flag throws
     * NullPointerException.
     */
    public boolean isPending() {
        return pending;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public String getChannel() {
        return channel;
    }

    public String getDirection () {
        return direction;
    }
}
