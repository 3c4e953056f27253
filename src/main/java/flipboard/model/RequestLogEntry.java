package flipboard.model;

import java.util.Map;

import flipboard.json.BaseModel;

/** One logged API request and its response, kept for bug reports. */
public class RequestLogEntry extends BaseModel {
    public String url;
    public long startTimeUTC;
    public boolean isFlipboardApiRequest;
    public String flJobId;
    public String httpMethod;
    @SuppressWarnings("rawtypes")
    public Map response;
    public int statusCode;
    public long responseSizeBytes;
    public boolean finished;
}
