package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's AcceptedAppReviewMessage (not in the first commit): the user's reply that they reviewed the app.
 */
public class AcceptedAppReviewMessage extends Message {

    public AcceptedAppReviewMessage(String body, long createdAt) {
        super(body, createdAt);
    }
}
