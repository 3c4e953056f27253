package com.helpshift.conversation.model.messages;

/**
 * Stand-in for the support SDK's ImageAttachmentMessage (not in the first commit): an image an
 * agent sent; its thumbnail is downloaded first, then the full image.
 */
public class ImageAttachmentMessage extends AttachmentMessage {

    public enum ImageAttachmentState {
        THUMBNAIL_DOWNLOADING, THUMBNAIL_DOWNLOADED, IMAGE_DOWNLOADING, IMAGE_DOWNLOADED
    }

    public ImageAttachmentState state = ImageAttachmentState.THUMBNAIL_DOWNLOADING;
    private String thumbnailFilePath;
    private String imageFilePath;

    public ImageAttachmentMessage(String fileName, long size, long createdAt) {
        super(fileName, size, createdAt);
    }

    public void onThumbnailDownloaded(String path) {
        thumbnailFilePath = path;
        state = ImageAttachmentState.THUMBNAIL_DOWNLOADED;
    }

    public void onImageDownloaded(String path) {
        imageFilePath = path;
        state = ImageAttachmentState.IMAGE_DOWNLOADED;
    }

    public String getThumbnailFilePath() {
        return thumbnailFilePath;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }
}
