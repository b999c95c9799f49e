/*
 * Holds one chat message with its body, sender id and self flag, all fixed by the constructor.
 */
package com.alrafen.alrafen.model;

public class Message {

  boolean self;
  String body;
  String senderId;

  public Message(boolean self, String body, String senderId) {
    this.self = self;
    this.body = body;
    this.senderId = senderId;
  }

  public String getBody() {
    return body;
  }

  public boolean isSelf() {
    return self;
  }

  public String getSenderId() {
    return senderId;
  }
}
