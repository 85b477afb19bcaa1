/*
 * Represents one support message parsed from JSON: its id, text, sender flag, read state and
 * creation time. Only viewed can change after construction, through setViewed. Every other field
 * keeps the value read from JSON or its default.
 */
package app.config;

import org.json.JSONObject;

public class SupportMessage extends BaseModel {
    private String content;
    /**
     * Read with getLong; 0 when the key is absent.
     */
    private long createTimeMills;
    private boolean fromUser;
    private int id;
    private boolean isTicket;
    private boolean viewed;

    public String getContent() {
        return this.content;
    }

    public long getCreateTimeMills() {
        return this.createTimeMills;
    }

    public boolean isFromUser() {
        return this.fromUser;
    }

    public int getId() {
        return this.id;
    }

    public boolean isViewed() {
        return this.viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    /**
     * Missing keys leave defaults: id 0, flags false, content null. A value of the wrong type
     * stops the reads after it, so, for example, a bad "content" leaves viewed and createTimeMills
     * at their defaults.
     */
    public SupportMessage(JSONObject jsonObject) {
        try {
            if (jsonObject.has("id")) {
                this.id = jsonObject.getInt("id");
            }
            if (jsonObject.has("isTicket")) {
                this.isTicket = jsonObject.getBoolean("isTicket");
            }
            if (jsonObject.has("fromUser")) {
                this.fromUser = jsonObject.getBoolean("fromUser");
            }
            if (jsonObject.has("content")) {
                this.content = jsonObject.getString("content");
            }
            if (jsonObject.has("viewed")) {
                this.viewed = jsonObject.getBoolean("viewed");
            }
            if (jsonObject.has("createTimeMills")) {
                this.createTimeMills = jsonObject.getLong("createTimeMills");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
