/*
 * Parses the "speedTest" array of a response into a list of SpeedTestResult, one per element in
 * order. The list is empty when the key is absent and only partly filled if an element is not a
 * JSON object.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpeedTestResponse extends BaseModel {
    private List speedTests;

    public List getSpeedTests() {
        return this.speedTests;
    }

    public SpeedTestResponse(JSONObject jsonObject) {
        this.speedTests = new ArrayList();
        try {
            if (jsonObject.has("speedTest")) {
                JSONArray jsonArray = jsonObject.getJSONArray("speedTest");
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.speedTests.add(new SpeedTestResult(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
