package api;

import android.content.Context;
import android.os.Handler;

import com.zenvibex.vpn.logic.GatewaySpeed;
import com.zenvibex.vpn.logic.VpnStateService;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppPrefs;
import app.config.Gateway;
import app.config.UserInfo;
import util.AdLog;
import util.AppIdentity;
import util.DeviceInfo;

/**
 * Connection reports for the API: connection results, gateway errors and measured gateway
 * speeds. Each is posted in the background through ApiClient and its answer is only logged. The
 * handler the callers pass is the main-thread one ApiClient already calls back on, so it is not
 * used here.
 */
public class ReportHelper {

    /**
     * Status 0 reports a connection made, 1 a failed one with its errorCode.
     */
    public static void reportConnection(Context context, Handler handler, AppPrefs prefs, String gateway,
                                        int status, int errorCode) {
        ApiRequest request = newRequest(context, prefs, "/api/report/connection.json");
        request.put("gateway", gateway);
        request.put("status", String.valueOf(status));
        request.put("errorCode", String.valueOf(errorCode));
        send(request);
    }

    /**
     * A gateway that failed: gwType is the gateway type ("0" main, "1" relay, "2" TCP, "other"),
     * notify "true" when the error reached the user (no gateway left to try).
     */
    public static void reportError(Context context, Handler handler, AppPrefs prefs, String gateway,
                                   int status, int errorCode, String gwType, String notify) {
        ApiRequest request = newRequest(context, prefs, "/api/report/error.json");
        request.put("gateway", gateway);
        request.put("status", String.valueOf(status));
        request.put("errorCode", String.valueOf(errorCode));
        request.put("gwType", gwType);
        request.put("notify", notify);
        send(request);
    }

    /**
     * The measured speeds as a JSON array in "speeds": [{"ip": .., "speed": .., "gwType": ..}].
     */
    public static void reportSpeeds(Context context, Handler handler, AppPrefs prefs, List<GatewaySpeed> speeds) {
        JSONArray array = new JSONArray();
        try {
            for (GatewaySpeed speed : speeds) {
                Gateway gateway = speed.getGatewayVo();
                JSONObject item = new JSONObject();
                item.put("ip", gateway == null ? "" : gateway.getIp());
                item.put("speed", speed.getSpeed());
                item.put("gwType", speed.getGwType());
                array.put(item);
            }
        } catch (Exception e) {
            AdLog.logError(e);
        }
        ApiRequest request = newRequest(context, prefs, "/api/report/speeds.json");
        request.put("speeds", array.toString());
        send(request);
    }

    /**
     * The report code of each error state: NO_ERROR 0, AUTH_FAILED 1, PEER_AUTH_FAILED 2,
     * LOOKUP_FAILED 3, UNREACHABLE 4, CERTIFICATE_UNAVAILABLE 5, GENERIC_ERROR 6, ACQUIRE_FAIL 7,
     * VIP_EXPIRED 8, PURCHASE_REQUIRED 9; null is 0.
     */
    public static int errorCode(VpnStateService.ErrorState error, Context context) {
        if (error == null) {
            return 0;
        }
        switch (error) {
            case AUTH_FAILED:
                return 1;
            case PEER_AUTH_FAILED:
                return 2;
            case LOOKUP_FAILED:
                return 3;
            case UNREACHABLE:
                return 4;
            case CERTIFICATE_UNAVAILABLE:
                return 5;
            case GENERIC_ERROR:
                return 6;
            case ACQUIRE_FAIL:
                return 7;
            case VIP_EXPIRED:
                return 8;
            case PURCHASE_REQUIRED:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * The fields every report carries: who (username, device), from where (channel, alias, app
     * version, local and API geo).
     */
    private static ApiRequest newRequest(Context context, AppPrefs prefs, String path) {
        ApiRequest request = new ApiRequest();
        request.setHosts(prefs.getApiHosts());
        request.setPath(path);
        UserInfo user = prefs.getUserInfo();
        request.put("username", user == null ? "" : user.getUsername());
        request.put("platform", "a");
        request.put("deviceId", DeviceInfo.getDeviceId(context));
        request.put("channel", AppIdentity.getChannel(context));
        request.put("alias", AppIdentity.getAlias(context));
        request.put("appVersionCode", String.valueOf(DeviceInfo.getAppVersionCode(context)));
        request.put("localGeo", AppIdentity.getLocalGeo(context));
        request.put("geo", prefs.getGeo());
        return request;
    }

    private static void send(final ApiRequest request) {
        ApiClient.post(request, new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                AdLog.log("report " + request.getPath() + ": " + response.getCode());
            }

            @Override
            public void onError() {
                AdLog.log("report " + request.getPath() + " not sent");
            }
        });
    }
}
