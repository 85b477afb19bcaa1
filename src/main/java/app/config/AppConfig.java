/*
 * Turns one JSON object into a settings snapshot that callers read through getters, since there
 * are no setters. The constructor copies each recognised key into a field, builds a nested
 * UserInfo, VersionInfo or ActionItem for object keys, and fills the locations and products lists
 * from arrays. All keys are read one after another inside a single try block. So the first value
 * of the wrong shape stops parsing at that point: earlier fields keep what they read, later ones
 * stay at Java defaults (false, 0, null), and the lists stay empty or partly filled.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppConfig extends BaseModel {
    private ActionItem activity;
    private String adLink;
    private String adTitle;
    private String baAd1;
    private String baAd2;
    private String baAdOn1;
    private String baAdOn2;
    private boolean bannerAd1;
    private String bannerAd1Size;
    private boolean bannerAd2;
    /**
     * Read with getInt, like splashTime; 0 when the key is absent.
     */
    private int checkingTime;
    private boolean connectAd;
    private String fullAd1;
    private String fullAd2;
    private String fullAdOn1;
    private String fullAdOn2;
    /**
     * Read with getLong rather than getInt, unlike the other timing values; 0 when the key is
     * absent.
     */
    private long fullGapTime;
    /**
     * Raw list holding Location objects built from the "locations" array in array order; it is
     * created in the constructor before parsing, so it is non-null afterwards.
     */
    private List locations;
    private String nativeAd1;
    private String nativeAd2;
    private String nativeAdOn1;
    private String nativeAdOn2;
    private String notice;
    private String preferGw2;
    /**
     * Raw list holding Product objects from the "products" array in array order; it is non-null
     * after construction, like locations.
     */
    private List products;
    private boolean proxySelf;
    private boolean sendSpeedStat;
    private boolean showContinueScreen;
    private boolean splashAd;
    private int splashTime;
    private String subsSku;
    private String subsTxt;
    /**
     * Null unless the JSON carries a "user" object.
     */
    private UserInfo user;
    private VersionInfo version;

    public ActionItem getActivity() {
        return this.activity;
    }

    public String getAdLink() {
        return this.adLink;
    }

    public String getAdTitle() {
        return this.adTitle;
    }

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

    /**
     * Returns the stored list itself, not a copy, so a caller that changes it changes what every
     * other holder of this config sees.
     */
    public List getLocations() {
        return this.locations;
    }

    public String getNotice() {
        return this.notice;
    }

    public String getPreferGw2() {
        return this.preferGw2;
    }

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

    public VersionInfo getVersion() {
        return this.version;
    }

    public boolean isProxySelf() {
        return this.proxySelf;
    }

    public boolean isSendSpeedStat() {
        return this.sendSpeedStat;
    }

    public boolean isShowContinueScreen() {
        return this.showContinueScreen;
    }

    /**
     * Each field is assigned only if its key is present, so a missing key keeps the Java default
     * instead of failing. A null obj throws NullPointerException at the first has call inside the
     * try, and the result is the same all-default object with empty lists.
     */
    public AppConfig(JSONObject obj) {
        // Both lists are created before the try, so even when parsing stops early getLocations and
        // getProducts return empty lists rather than null.
        this.locations = new ArrayList();
        this.products = new ArrayList();
        try {
            if (obj.has("connectAd")) {
                this.connectAd = obj.getBoolean("connectAd");
            }

            if (obj.has("splashAd")) {
                this.splashAd = obj.getBoolean("splashAd");
            }

            if (obj.has("bannerAd1")) {
                this.bannerAd1 = obj.getBoolean("bannerAd1");
            }

            if (obj.has("bannerAd1Size")) {
                this.bannerAd1Size = obj.getString("bannerAd1Size");
            }

            if (obj.has("bannerAd2")) {
                this.bannerAd2 = obj.getBoolean("bannerAd2");
            }

            if (obj.has("splashTime")) {
                this.splashTime = obj.getInt("splashTime");
            }

            if (obj.has("checkingTime")) {
                this.checkingTime = obj.getInt("checkingTime");
            }

            // The user object is parsed before the arrays. If "user" is present but is not a JSON
            // object, getJSONObject throws, and every key after it, locations and products
            // included, is skipped.
            if (obj.has("user")) {
                this.user = new UserInfo(obj.getJSONObject("user"));
            }

            JSONArray jsonArray;
            if (obj.has("locations")) {
                jsonArray = obj.getJSONArray("locations");

                // Each element must be a JSON object. A non-object at index 2 of a five-element
                // array leaves the list with the first two Locations and ends the whole
                // constructor.
                for(int i = 0; i < jsonArray.length(); ++i) {
                    this.locations.add(new Location(jsonArray.getJSONObject(i)));
                }
            }

            if (obj.has("products")) {
                jsonArray = obj.getJSONArray("products");

                // Same per-element rule as locations: a bad element keeps the Products before it
                // and skips every key read afterwards.
                for(int i = 0; i < jsonArray.length(); ++i) {
                    this.products.add(new Product(jsonArray.getJSONObject(i)));
                }
            }

            // VersionInfo and ActionItem are only created when their keys exist, so getVersion and
            // getActivity return null otherwise.
            if (obj.has("version")) {
                this.version = new VersionInfo(obj.getJSONObject("version"));
            }

            if (obj.has("activity")) {
                this.activity = new ActionItem(obj.getJSONObject("activity"));
            }

            if (obj.has("notice")) {
                this.notice = obj.getString("notice");
            }

            if (obj.has("sendSpeedStat")) {
                this.sendSpeedStat = obj.getBoolean("sendSpeedStat");
            }

            // Here showContinueScreen and proxySelf are read before preferGw2 and the ad strings,
            // so a bad ad value below does not affect them.
            if (obj.has("showContinueScreen")) {
                this.showContinueScreen = obj.getBoolean("showContinueScreen");
            }

            if (obj.has("proxySelf")) {
                this.proxySelf = obj.getBoolean("proxySelf");
            }

            if (obj.has("preferGw2")) {
                this.preferGw2 = obj.getString("preferGw2");
            }

            if (obj.has("adTitle")) {
                this.adTitle = obj.getString("adTitle");
            }

            if (obj.has("adLink")) {
                this.adLink = obj.getString("adLink");
            }

            // The ad unit strings from here down are copied as given; an absent key leaves the
            // field null, and callers must check for that before use.
            if (obj.has("fullAd1")) {
                this.fullAd1 = obj.getString("fullAd1");
            }

            if (obj.has("fullAd2")) {
                this.fullAd2 = obj.getString("fullAd2");
            }

            if (obj.has("fullAdOn1")) {
                this.fullAdOn1 = obj.getString("fullAdOn1");
            }

            if (obj.has("fullAdOn2")) {
                this.fullAdOn2 = obj.getString("fullAdOn2");
            }

            if (obj.has("nativeAd1")) {
                this.nativeAd1 = obj.getString("nativeAd1");
            }

            if (obj.has("nativeAd2")) {
                this.nativeAd2 = obj.getString("nativeAd2");
            }

            if (obj.has("nativeAdOn1")) {
                this.nativeAdOn1 = obj.getString("nativeAdOn1");
            }

            if (obj.has("nativeAdOn2")) {
                this.nativeAdOn2 = obj.getString("nativeAdOn2");
            }

            if (obj.has("baAd1")) {
                this.baAd1 = obj.getString("baAd1");
            }

            if (obj.has("baAd2")) {
                this.baAd2 = obj.getString("baAd2");
            }

            if (obj.has("baAdOn1")) {
                this.baAdOn1 = obj.getString("baAdOn1");
            }

            if (obj.has("baAdOn2")) {
                this.baAdOn2 = obj.getString("baAdOn2");
            }

            if (obj.has("fullGapTime")) {
                this.fullGapTime = obj.getLong("fullGapTime");
            }

            if (obj.has("subsSku")) {
                this.subsSku = obj.getString("subsSku");
            }

            if (obj.has("subsTxt")) {
                this.subsTxt = obj.getString("subsTxt");
            }
        } catch (Exception e) {
            // Failures are only printed. The constructor still returns normally with whatever was
            // read before the failing key, so callers get no signal that the config is incomplete.
            e.printStackTrace();
        }

    }
}
