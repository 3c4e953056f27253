package com.helpshift.conversation.model.messages;

import java.text.DateFormat;
import java.util.Date;

/**
 * Stand-in for the support SDK's conversation message model (not in the first commit): a message
 * of a conversation with its text and the time it was created.
 */
public abstract class Message {

    public String body;
    private final long createdAt;

    protected Message(String body, long createdAt) {
        this.body = body;
        this.createdAt = createdAt;
    }

    /** Date and time of the message in the user's locale, e.g. "Mar 5, 2024, 9:41 AM". */
    public String getFormattedDate() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(createdAt));
    }
}
