package app.config;

/**
 * Common parent of the API models. Each model reads itself from a JSONObject in its own
 * constructor, so nothing is shared here.
 */
public class BaseModel {
}
