/*
 * Pairs one Location with the Gateway entries listed for it, both read from a JSON object. The
 * gateway list is created before parsing, so it is empty rather than null when "gateways" is
 * absent, while location stays null without its key.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestResult extends BaseModel {
    private List gateways;
    private Location location;

    public List getGateways() {
        return this.gateways;
    }

    public Location getLocation() {
        return this.location;
    }

    public SpeedTestResult(JSONObject jsonObject) {
        this.gateways = new ArrayList();
        try {
            if (jsonObject.has("location")) {
                this.location = new Location(jsonObject.getJSONObject("location"));
            }
            if (jsonObject.has("gateways")) {
                JSONArray jsonArray = jsonObject.getJSONArray("gateways");
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.gateways.add(new Gateway(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
