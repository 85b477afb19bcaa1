/*
 * Wraps a single optional "content" string read from JSON; a missing key or read failure leaves it
 * null.
 */
package app.config;

import org.json.JSONObject;

public class ContentItem extends BaseModel {

    private String content;

    public ContentItem(JSONObject jsonObject) {
        try {
            if(jsonObject.has("content")) {
                content = jsonObject.getString("content");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
