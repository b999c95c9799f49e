/*
 * Bundles sender, message text, recipient and channel id for one chat message, all set once in the
 * constructor and with no getters.
 */
package com.alrafen.alrafen.model.post;

public class SendChatMessage {


    String sender;
    String message;
    String recipient;

    public SendChatMessage(String sender, String message, String recipient, String channelId) {
        this.sender = sender;
        this.message = message;
        this.recipient = recipient;
        this.channelId = channelId;
    }

    String channelId;
}
