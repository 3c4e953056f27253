/*
 * Carries one followed section as plain fields with bean-style getters and setters. Every accessor
 * is a direct read or write except the image pair, which wraps and unwraps a URL through an Image
 * object so the JSON keeps its object form.
 */
package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/**
 * A section of the user's table of contents as stored in the user state and the sections table.
 */
public class TocSection extends BaseModel {
    public String remoteid;
    public String title;
    public String service;
    public String description;
    /** Sent as an image object; read and set as its URL. */
    private Image image;
    public String feedType;
    public String boardId;
    public String userid;
    public boolean _private;
    public boolean followingAuthor;
    public int version;
    public TopicInfo rootTopic;
    public List<TopicInfo> subsections;

    /**
     * Leaves every field at its default: null strings and lists, false flags, version 0.
     */
    public TocSection() {
    }

    /**
     * Sets only the id; title, service and the rest stay null until set.
     */
    public TocSection(String remoteid) {
        this.remoteid = remoteid;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String getService() {
        return service;
    }

    public String getBoardId() {
        return boardId;
    }

    public TopicInfo getRootTopic() {
        return rootTopic;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    /**
     * Returns the Image's best URL (large first, then the plain url), or null when no image was
     * set.
     */
    public String getImage() {
        return image != null ? image.getImage() : null;
    }

    public String getFeedType() {
        return feedType;
    }

    public boolean get_private() {
        return _private;
    }

    public boolean isFollowingAuthor() {
        return followingAuthor;
    }

    public void setFollowingAuthor(boolean followingAuthor) {
        this.followingAuthor = followingAuthor;
    }

    public void set_private(boolean isPrivate) {
        _private = isPrivate;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A null URL clears the image; otherwise a new Image holds the URL alone in its url field, so
     * setImage("x") followed by getImage() gives back "x".
     */
    public void setImage(String url) {
        image = url != null ? new Image(url) : null;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setSubsections(List<TopicInfo> subsections) {
        this.subsections = subsections;
    }
}
