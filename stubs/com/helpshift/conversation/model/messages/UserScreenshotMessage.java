package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's UserScreenshotMessage (not in the first commit): a screenshot the
 * user attached, stored at a local path.
 */
public class UserScreenshotMessage extends AttachmentMessage {

    private final String filePath;

    public UserScreenshotMessage(String filePath, long size, long createdAt) {
        super(new java.io.File(filePath).getName(), size, createdAt);
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
