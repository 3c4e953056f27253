package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's ConfirmationRejectedMessage (not in the first commit): the user's reply that the issue is not resolved.
 */
public class ConfirmationRejectedMessage extends Message {

    public ConfirmationRejectedMessage(String body, long createdAt) {
        super(body, createdAt);
    }
}
