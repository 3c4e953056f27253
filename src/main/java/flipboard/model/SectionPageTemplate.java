package flipboard.model;

import flipboard.json.BaseModel;

/** A page layout of section feeds: its name, description and the space it needs. */
public class SectionPageTemplate extends BaseModel {
    public String name;
    public String description;
    public int minWidthDp;
    public int minHeightDp;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
