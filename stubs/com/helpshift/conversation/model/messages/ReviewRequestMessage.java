package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's ReviewRequestMessage (not in the first commit): an agent's
 * request to review the app; its button is shown and clickable until the user has answered.
 */
public class ReviewRequestMessage extends Message {

    public boolean reviewButtonHidden;
    public boolean reviewButtonClickable = true;

    public ReviewRequestMessage(String body, long createdAt) {
        super(body, createdAt);
    }
}
