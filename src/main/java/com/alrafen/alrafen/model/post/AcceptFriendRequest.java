/*
 * Holds one friend-request id, set only by the constructor and not readable through any getter.
 */
package com.alrafen.alrafen.model.post;

public class AcceptFriendRequest {

    String friendRequestId;

    public AcceptFriendRequest(String friendRequestId) {
        this.friendRequestId = friendRequestId;
    }
}
