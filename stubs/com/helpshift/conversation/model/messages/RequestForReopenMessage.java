package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's RequestForReopenMessage (not in the first commit): an agent's text asking to reopen the conversation.
 */
public class RequestForReopenMessage extends Message {

    public RequestForReopenMessage(String body, long createdAt) {
        super(body, createdAt);
    }
}
