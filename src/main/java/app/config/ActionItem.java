/*
 * Holds one action entry parsed from a JSON object and can write its five string fields back out
 * as JSON text.
 */
package app.config;

import org.json.JSONObject;

public class ActionItem extends BaseModel {
    private String key;
    private String desc;
    private String action;
    private String targetText;
    private String targetUrl;

    /**
     * Each key is optional, and a missing key leaves its field null. Because all reads share one
     * try block, a value that getString rejects is printed and every field after it stays null.
     */
    public ActionItem(JSONObject jsonObject) {
        try {
            if(jsonObject.has("key")) {
                key = jsonObject.getString("key");
            }
            if(jsonObject.has("desc")) {
                desc = jsonObject.getString("desc");
            }
            if(jsonObject.has("action")) {
                action = jsonObject.getString("action");
            }
            if(jsonObject.has("targetText")) {
                targetText = jsonObject.getString("targetText");
            }
            if(jsonObject.has("targetUrl")) {
                targetUrl = jsonObject.getString("targetUrl");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * JSONObject.put drops the key when the value is null, so an item built from JSON without some
     * keys writes back without them. Null is returned only when building the text throws.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", key);
            jsonObject.put("desc", desc);
            jsonObject.put("action", action);
            jsonObject.put("targetText", targetText);
            jsonObject.put("targetUrl", targetUrl);
            return jsonObject.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
