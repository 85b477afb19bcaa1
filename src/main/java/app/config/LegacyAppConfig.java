/*
 * Reads a JSON object into ad, timing, subscription and user settings, following the same
 * key-by-key pattern as AppConfig but with fewer keys. It has no locations, version, activity,
 * notice, adTitle, adLink or sendSpeedStat. Fields are filled only by the constructor and exposed
 * through getters, and products is the only list. One try block wraps every read, so the first
 * value of the wrong type ends parsing and leaves later fields at their defaults.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegacyAppConfig extends BaseModel {
    private String baAd1;
    private String baAd2;
    private String baAdOn1;
    private String baAdOn2;
    private boolean bannerAd1;
    private String bannerAd1Size;
    private boolean bannerAd2;
    private int checkingTime;
    private boolean connectAd;
    private String fullAd1;
    private String fullAd2;
    private String fullAdOn1;
    private String fullAdOn2;
    /**
     * Read with getLong; 0 when the key is absent.
     */
    private long fullGapTime;
    private String nativeAd1;
    private String nativeAd2;
    private String nativeAdOn1;
    private String nativeAdOn2;
    private String preferGw2;
    /**
     * Raw list of Product built from the "products" array; it is created before parsing, so it is
     * non-null after construction.
     */
    private List products;
    private boolean proxySelf;
    private boolean showContinueScreen;
    private boolean splashAd;
    private int splashTime;
    private String subsSku;
    private String subsTxt;
    /**
     * Null unless the JSON carries a "user" object.
     */
    private UserInfo user;

    public String getBaAd1() {
        return this.baAd1;
    }

    public String getBaAd2() {
        return this.baAd2;
    }

    public String getBaAdOn1() {
        return this.baAdOn1;
    }

    public String getBaAdOn2() {
        return this.baAdOn2;
    }

    public boolean isBannerAd1() {
        return this.bannerAd1;
    }

    public String getBannerAd1Size() {
        return this.bannerAd1Size;
    }

    public boolean isBannerAd2() {
        return this.bannerAd2;
    }

    public int getCheckingTime() {
        return this.checkingTime;
    }

    public boolean isConnectAd() {
        return this.connectAd;
    }

    public String getFullAd1() {
        return this.fullAd1;
    }

    public String getFullAd2() {
        return this.fullAd2;
    }

    public String getFullAdOn1() {
        return this.fullAdOn1;
    }

    public String getFullAdOn2() {
        return this.fullAdOn2;
    }

    public long getFullGapTime() {
        return this.fullGapTime;
    }

    public String getPreferGw2() {
        return this.preferGw2;
    }

    /**
     * Returns the stored list itself, so changes made by a caller are visible through this object.
     */
    public List getProducts() {
        return this.products;
    }

    public boolean isSplashAd() {
        return this.splashAd;
    }

    public int getSplashTime() {
        return this.splashTime;
    }

    public String getSubsSku() {
        return this.subsSku;
    }

    public String getSubsTxt() {
        return this.subsTxt;
    }

    public UserInfo getUser() {
        return this.user;
    }

    public boolean isProxySelf() {
        return this.proxySelf;
    }

    public boolean isShowContinueScreen() {
        return this.showContinueScreen;
    }

    /**
     * A missing key keeps the Java default (false, 0, null). A null jsonObject throws inside the
     * try and yields an all-default object with an empty product list.
     */
    public LegacyAppConfig(JSONObject jsonObject) {
        // Created before the try so that getProducts never returns null, even when parsing aborts.
        this.products = new ArrayList();
        try {
            if (jsonObject.has("connectAd")) {
                this.connectAd = jsonObject.getBoolean("connectAd");
            }
            if (jsonObject.has("splashAd")) {
                this.splashAd = jsonObject.getBoolean("splashAd");
            }
            if (jsonObject.has("bannerAd1")) {
                this.bannerAd1 = jsonObject.getBoolean("bannerAd1");
            }
            if (jsonObject.has("bannerAd1Size")) {
                this.bannerAd1Size = jsonObject.getString("bannerAd1Size");
            }
            if (jsonObject.has("bannerAd2")) {
                this.bannerAd2 = jsonObject.getBoolean("bannerAd2");
            }
            if (jsonObject.has("splashTime")) {
                this.splashTime = jsonObject.getInt("splashTime");
            }
            if (jsonObject.has("checkingTime")) {
                this.checkingTime = jsonObject.getInt("checkingTime");
            }
            // The user is parsed before products. A "user" value that is not an object throws
            // here, and products and every key after it are skipped.
            if (jsonObject.has("user")) {
                this.user = new UserInfo(jsonObject.getJSONObject("user"));
            }
            if (jsonObject.has("products")) {
                JSONArray jsonArray = jsonObject.getJSONArray("products");
                // Each element must be a JSON object. A bad element at index 1 keeps only the
                // Product at index 0 and ends the constructor.
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.products.add(new Product(jsonArray.getJSONObject(i)));
                }
            }
            // The string keys below are copied as given; an absent key leaves the field null.
            if (jsonObject.has("preferGw2")) {
                this.preferGw2 = jsonObject.getString("preferGw2");
            }
            if (jsonObject.has("fullAd1")) {
                this.fullAd1 = jsonObject.getString("fullAd1");
            }
            if (jsonObject.has("fullAd2")) {
                this.fullAd2 = jsonObject.getString("fullAd2");
            }
            if (jsonObject.has("fullAdOn1")) {
                this.fullAdOn1 = jsonObject.getString("fullAdOn1");
            }
            if (jsonObject.has("fullAdOn2")) {
                this.fullAdOn2 = jsonObject.getString("fullAdOn2");
            }
            if (jsonObject.has("nativeAd1")) {
                this.nativeAd1 = jsonObject.getString("nativeAd1");
            }
            if (jsonObject.has("nativeAd2")) {
                this.nativeAd2 = jsonObject.getString("nativeAd2");
            }
            if (jsonObject.has("nativeAdOn1")) {
                this.nativeAdOn1 = jsonObject.getString("nativeAdOn1");
            }
            if (jsonObject.has("nativeAdOn2")) {
                this.nativeAdOn2 = jsonObject.getString("nativeAdOn2");
            }
            if (jsonObject.has("baAd1")) {
                this.baAd1 = jsonObject.getString("baAd1");
            }
            if (jsonObject.has("baAd2")) {
                this.baAd2 = jsonObject.getString("baAd2");
            }
            if (jsonObject.has("baAdOn1")) {
                this.baAdOn1 = jsonObject.getString("baAdOn1");
            }
            if (jsonObject.has("baAdOn2")) {
                this.baAdOn2 = jsonObject.getString("baAdOn2");
            }
            // The key order differs from AppConfig: showContinueScreen and proxySelf are read
            // after fullGapTime here. So in this class a bad fullGapTime value leaves them false,
            // along with subsSku and subsTxt.
            if (jsonObject.has("fullGapTime")) {
                this.fullGapTime = jsonObject.getLong("fullGapTime");
            }
            if (jsonObject.has("showContinueScreen")) {
                this.showContinueScreen = jsonObject.getBoolean("showContinueScreen");
            }
            if (jsonObject.has("proxySelf")) {
                this.proxySelf = jsonObject.getBoolean("proxySelf");
            }
            if (jsonObject.has("subsSku")) {
                this.subsSku = jsonObject.getString("subsSku");
            }
            if (jsonObject.has("subsTxt")) {
                this.subsTxt = jsonObject.getString("subsTxt");
            }
        } catch (Exception e) {
            // The error is printed only; the object keeps what was read before the failing key.
            e.printStackTrace();
        }
    }
}
