package flipboard.json;

/**
 * Base class of the models read from and written to JSON by {@link JsonSerializer} (Gson).
 */
public class BaseModel {
}
