/*
 * Collects the elements of the "tickets" array into a list of SupportMessage in array order. The
 * list is non-null after construction, empty when the key is missing, and partial if an element is
 * not an object.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportMessageList extends BaseModel {
    private List messages;

    public List getMessages() {
        return this.messages;
    }

    public SupportMessageList(JSONObject jsonObject) {
        this.messages = new ArrayList();
        try {
            if (jsonObject.has("tickets")) {
                JSONArray jsonArray = jsonObject.getJSONArray("tickets");
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.messages.add(new SupportMessage(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
