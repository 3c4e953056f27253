package flipboard.model;

import flipboard.json.BaseModel;

/** A topic (or other section) offered to pick or follow. */
public class TopicInfo extends BaseModel {
    public String remoteid;
    public String title;
    public String feedType;
    public String service;
    public String customizationType;
    public String imageURL;
    public boolean isSelected;
    public boolean isQuasiTopic;
    public boolean preselect;

    public boolean isTopic() {
        return "topic".equals(feedType);
    }
}
