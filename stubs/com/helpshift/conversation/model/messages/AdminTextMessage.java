package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's AdminTextMessage (not in the first commit): text an agent wrote.
 */
public class AdminTextMessage extends Message {

    public AdminTextMessage(String body, long createdAt) {
        super(body, createdAt);
    }
}
