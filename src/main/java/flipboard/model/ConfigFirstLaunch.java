package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** The first-launch config: the sections offered and those added by default. */
public class ConfigFirstLaunch extends BaseModel {
    public List<FirstRunSection> SectionsToChooseFrom;
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;
}
