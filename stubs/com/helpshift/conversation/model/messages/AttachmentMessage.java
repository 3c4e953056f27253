package com.helpshift.conversation.model.messages;

import java.util.Locale;

/**
 * Stand-in for the support SDK's attachment message base (not in the first commit): a file sent
 * in a conversation, with its name and size in bytes.
 */
public abstract class AttachmentMessage extends Message {

    public String fileName;
    private final long size;

    protected AttachmentMessage(String fileName, long size, long createdAt) {
        super(fileName, createdAt);
        this.fileName = fileName;
        this.size = size;
    }

    /** "512 B", "2.5 KB", "1.2 MB". */
    public String getFormattedFileSize() {
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", size / 1024.0);
        }
        return String.format(Locale.getDefault(), "%.1f MB", size / (1024.0 * 1024.0));
    }
}
