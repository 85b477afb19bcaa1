package api;

import org.json.JSONObject;

import app.config.AppConfig;
import app.config.BaseModel;
import app.config.GatewayList;
import app.config.LegacyAppConfig;
import app.config.SpeedTestResponse;
import app.config.SupportMessageList;
import app.config.UserInfo;

/**
 * A parsed API answer: {"code": int, "message": string, "notice": string, "data": object}. Code
 * 0 is success; -11 means the VIP time is over and -15 that a purchase is required.
 */
public class ApiResponse {
    private final int code;
    private final String message;
    private final String notice;
    private final BaseModel data;

    /**
     * A missing code counts as -1 (failure); missing or null message and notice are "". data is
     * built with the model of the path when the answer carries a "data" object, else null.
     */
    public ApiResponse(String path, JSONObject json) {
        this.code = json.optInt("code", -1);
        this.message = json.isNull("message") ? "" : json.optString("message", "");
        this.notice = json.isNull("notice") ? "" : json.optString("notice", "");
        JSONObject dataJson = json.optJSONObject("data");
        this.data = dataJson == null ? null : parseData(path, dataJson);
    }

    /**
     * The model each path answers with; paths without one give null.
     */
    private static BaseModel parseData(String path, JSONObject dataJson) {
        switch (path) {
            case "/api/register.json":
                return new LegacyAppConfig(dataJson);
            case "/api/config.json":
                return new AppConfig(dataJson);
            case "/api/acquire.json":
                return new GatewayList(dataJson);
            case "/api/payment/applyGooglePayment.json":
            case "/api/payment/applyGoogleSubs.json":
                return new UserInfo(dataJson);
            case "/api/speedTestList.json":
                return new SpeedTestResponse(dataJson);
            case "/api/supportMessages.json":
                return new SupportMessageList(dataJson);
            default:
                return null;
        }
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getNotice() {
        return notice;
    }

    public BaseModel getData() {
        return data;
    }
}
