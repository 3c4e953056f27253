package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's FooterState (not in the first commit): what the row below a
 * conversation's messages shows.
 */
public enum FooterState {
    NONE, CSAT_RATING, START_NEW_CONVERSATION, CONVERSATION_ENDED_MESSAGE, ARCHIVAL_MESSAGE
}
