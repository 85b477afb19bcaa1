/*
 * Parses a JSON response into the geo and userIp strings, an optional UserInfo, and three lists of
 * Gateway built from the "gateways", "relayGateways" and "tcpGateways" arrays. All three lists
 * exist from construction onward. Reading stops at the first key whose value has the wrong shape,
 * so the lists after it stay empty.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayList extends BaseModel {
    private List gateways;
    private String geo;
    private List relayGateways;
    private List tcpGateways;
    private UserInfo user;
    private String userIp;

    public List getGateways() {
        return this.gateways;
    }

    public String getGeo() {
        return this.geo;
    }

    public List getRelayGateways() {
        return this.relayGateways;
    }

    public List getTcpGateways() {
        return this.tcpGateways;
    }

    public String getUserIp() {
        return this.userIp;
    }

    public UserInfo getUser() {
        return this.user;
    }

    /**
     * Keys are read in the order geo, userIp, user, gateways, relayGateways, tcpGateways. A "user"
     * value that is not an object, for example, leaves all three lists empty.
     */
    public GatewayList(JSONObject jsonObject) {
        this.gateways = new ArrayList();
        this.relayGateways = new ArrayList();
        this.tcpGateways = new ArrayList();
        try {
            if (jsonObject.has("geo")) {
                this.geo = jsonObject.getString("geo");
            }
            if (jsonObject.has("userIp")) {
                this.userIp = jsonObject.getString("userIp");
            }
            if (jsonObject.has("user")) {
                this.user = new UserInfo(jsonObject.getJSONObject("user"));
            }
            if (jsonObject.has("gateways")) {
                JSONArray jsonArray = jsonObject.getJSONArray("gateways");
                // A non-object element keeps the gateways before it and ends parsing, so
                // relayGateways and tcpGateways are then not read.
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.gateways.add(new Gateway(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("relayGateways")) {
                JSONArray jsonArray = jsonObject.getJSONArray("relayGateways");
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.relayGateways.add(new Gateway(jsonArray.getJSONObject(i)));
                }
            }
            if (jsonObject.has("tcpGateways")) {
                JSONArray jsonArray = jsonObject.getJSONArray("tcpGateways");
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.tcpGateways.add(new Gateway(jsonArray.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            // The error is printed only; the caller receives a partly filled object with no
            // indication of failure.
            e.printStackTrace();
        }
    }
}
