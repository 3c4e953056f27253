package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's GenericAttachmentMessage (not in the first commit): a file an
 * agent sent, with its download state.
 */
public class GenericAttachmentMessage extends AttachmentMessage {

    public enum GenericAttachmentState {
        DOWNLOAD_NOT_STARTED, DOWNLOADING, DOWNLOADED
    }

    public GenericAttachmentState state = GenericAttachmentState.DOWNLOAD_NOT_STARTED;

    public GenericAttachmentMessage(String fileName, long size, long createdAt) {
        super(fileName, size, createdAt);
    }
}
