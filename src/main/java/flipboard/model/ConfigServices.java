package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** The services config file: the services and the read-later services. */
public class ConfigServices extends BaseModel {
    public List<ConfigService> services;
    public List<ConfigService> readLaterServices;
}
