package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's UserTextMessage (not in the first commit): text the user wrote.
 */
public class UserTextMessage extends Message {

    public UserTextMessage(String body, long createdAt) {
        super(body, createdAt);
    }
}
