package flipboard.model;

import java.util.List;

import flipboard.json.BaseModel;

/** The URLs a video ad pings at each point of its playback (VAST tracking events). */
public class Tracking extends BaseModel {
    public List<String> start;
    public List<String> firstQuartile;
    public List<String> midpoint;
    public List<String> thirdQuartile;
    public List<String> complete;
    public List<String> pause;
    public List<String> fullscreen;
}
