package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's AdminRequestAttachmentMessage (not in the first commit): an
 * agent's text asking the user to attach a screenshot.
 */
public class AdminRequestAttachmentMessage extends Message {

    public AdminRequestAttachmentMessage(String body, long createdAt) {
        super(body, createdAt);
    }
}
