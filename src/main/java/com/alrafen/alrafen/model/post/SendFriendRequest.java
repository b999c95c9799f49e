/*
 * Wraps a list of friend ids, held under the singular field name friendId.
 */
package com.alrafen.alrafen.model.post;

import java.util.ArrayList;

public class SendFriendRequest {

    ArrayList<String> friendId;

    public SendFriendRequest(ArrayList<String> friendId) {
        this.friendId = friendId;
    }
}
