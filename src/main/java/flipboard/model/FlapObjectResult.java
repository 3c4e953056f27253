package flipboard.model;

import flipboard.json.BaseModel;

/** A server reply carrying one result object. */
public class FlapObjectResult<T> extends BaseModel {
    public boolean success;
    public T result;
    public int code;
    public String errormessage;
}
