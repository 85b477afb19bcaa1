package app.config;

import org.json.JSONObject;

/**
 * Latest app version offered by the API. Stored by AppPrefs.saveVersion as toJson and read back
 * through the JSON constructor.
 */
public class VersionInfo extends BaseModel {
    private int versionCode;
    private String upgradeUrl;

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getUpgradeUrl() {
        return this.upgradeUrl;
    }

    /**
     * Every key is optional. A failing key stops the ones after it.
     */
    public VersionInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.has("versionCode")) {
                this.versionCode = jsonObject.getInt("versionCode");
            }
            if (jsonObject.has("upgradeUrl")) {
                this.upgradeUrl = jsonObject.getString("upgradeUrl");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null if serialization fails. A null upgradeUrl is left out.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("versionCode", this.versionCode);
            jsonObject.put("upgradeUrl", this.upgradeUrl);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
