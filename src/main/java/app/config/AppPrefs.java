/*
 * Stores the app's settings in one SharedPreferences file through a singleton created lazily by
 * getInstance. Most members read or write a single key: getters supply defaults, and ad-id getters
 * fall back to string resources when the stored value is empty. Allowed-app package names live in
 * an in-memory set that is loaded at construction and written back only by saveAllowApps. API host
 * candidates come from built-in entries, a stored gateway list and a preferred gateway;
 * getApiHosts puts them together and keeps the result in a per-process cache. Location selection
 * and persistence go through the singleton instance.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import us.brarolio.speedvpn.R;

import util.AllowedAppsDefaults;
import util.AppIdentity;
import util.StringCipher;
import util.StringUtils;
import util.UrlDecoder;

public class AppPrefs {
    /**
     * Set on the first getInstance call; selectLocation and applyLocation read and write through
     * this instance rather than this.
     */
    private static AppPrefs instance;
    /**
     * Kept for the object's lifetime; used for string-resource fallbacks and for the label check
     * in addApiGateways and getApiHosts.
     */
    private Context context;
    private SharedPreferences prefs;

    /**
     * In-memory copy of KEY_ALLOW_APPS. addAllowApp and removeAllowApp change only this set, so
     * callers must call saveAllowApps for a change to survive a restart.
     */
    private Set allowApps = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Filled by the first getApiHosts call in a process and returned on every later call.
     */
    private List apiHostCache = new ArrayList();


    /**
     * Decrypted once when the class loads. Hosts 1 to 7 are appended in order as fallbacks in
     * getApiHosts, and 8 and 9 form the shuffled pair at the head of the list.
     */
    private static final String fallbackHost1 = StringCipher.decrypt("OaEDXfSPtet4narL03qmZgrJ/hI7LQ/W");
    private static final String fallbackHost2 = StringCipher.decrypt("OaEDXfSPtes9BJ4XLtRgA+6M6yN/Zr17");
    private static final String fallbackHost3 = StringCipher.decrypt("OaEDXfSPteuVpLCRA4FWbmgakEwwir94");
    private static final String fallbackHost4 = StringCipher.decrypt("OaEDXfSPtevPsHO0HPK3JFrTdAGdPKbh");
    private static final String fallbackHost5 = StringCipher.decrypt("OaEDXfSPtesbZlf0v9kAwSuVPfkBYuhY");
    private static final String fallbackHost6 = StringCipher.decrypt("OaEDXfSPtevb39tAHFl+Yug/TimoFiTS");
    private static final String fallbackHost7 = StringCipher.decrypt("OaEDXfSPteuc047pK/tN4WEpCE8VbFaC");
    private static final String fallbackHost8 = StringCipher.decrypt("OaEDXfSPtevUx00cAF19982xORBXdZYf");
    private static final String fallbackHost9 = StringCipher.decrypt("OaEDXfSPtes5xwVAUTzadi9HOK7HlZdP");

    public AppPrefs(Context context) {
        this.context = context;
        // With MODE_MULTI_PROCESS the file is reread when another process of the app has changed
        // it, so several app processes see shared values.
        prefs = context.getSharedPreferences("ship_preference", Context.MODE_MULTI_PROCESS);
        // The empty default splits to a single empty piece, which splitSet drops, so a fresh
        // install starts with an empty set.
        allowApps.addAll(splitSet(prefs.getString("KEY_ALLOW_APPS", "")));
    }

    private String joinSet(Set set) {
        StringBuilder builder = new StringBuilder("");
        Iterator iterator = set.iterator();
        while(iterator.hasNext()) {
            if(builder.length() > 0) {
                builder.append("@@");
            }
            builder.append((String) iterator.next());
        }
        return builder.toString();
    }

    /**
     * Joins the entries with ";" and keeps list order, for example ["h1","h2"] becomes "h1;h2".
     * This is the inverse of splitList.
     */
    private String joinList(List list) {
        StringBuilder builder = new StringBuilder();

        Iterator iterator = list.iterator();
        while(iterator.hasNext()) {
            if(builder.length() > 0) {
                builder.append(";");
            }
            builder.append((String) iterator.next());
        }

        return builder.toString();
    }

    /**
     * Splits on ";" and drops empty pieces, so "" gives an empty list and "a;;b" gives [a, b]. The
     * result is a new mutable ArrayList that callers may reorder.
     */
    private List splitList(String input) {
        List result = new ArrayList();
        if(input != null) {
            String[] arr = input.split(";");
            if(arr.length > 0) {
                for(String item : arr) {
                    if(item.length() > 0) {
                        result.add(item);
                    }
                }
            }
        }

        return result;
    }


    /**
     * Synchronized so only one instance is ever created. The context of the first caller is kept,
     * and contexts passed later are ignored.
     */
    public synchronized static AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    private Set splitSet(String input) {
        Set result = new HashSet();
        if(input != null) {
            String[] arr = input.split("@@");
            for(String item : arr) {
                if(item.length() > 0) {
                    result.add(item);
                }
            }
        }

        return result;
    }

    /**
     * Returns a new list on every call, in stored order. Its entries are passed through UrlDecoder
     * before they are used as hosts.
     */
    private List getApiGateways() {
        return splitList(prefs.getString("KEY_API_GATEWAY", ""));
    }

    /**
     * Returns an empty list when nothing has been saved or the stored text fails to parse, so
     * callers never get null.
     */
    public List getLocationList() {

        String locationList = prefs.getString("KEY_LOCATION_LIST", null);
        if (locationList != null) {
            try {
                return Location.parseList(locationList);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new ArrayList();
    }

    public void setHuaWeiAlertSkip(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_HUA_WEI_ALERT_SKIP", flag);
        editor.apply();
    }

    public String getPreferGateway() {
        return prefs.getString("KEY_PREFER_GW_2", "");
    }

    public void setFullAd1Id(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_FULL_AD_1_a", value);
        editor.apply();
    }

    public List getProductList() {
        String productList = prefs.getString("KEY_PRODUCT_LIST", null);
        if (productList != null) {
            try {
                // A parse failure is printed and falls through to the empty list below.
                return Product.parseList(productList);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new ArrayList();
    }

    public void setFullAd2Id(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_FULL_AD_2_a", value);
        editor.apply();
    }

    /**
     * Makes a random UUID the first time and stores it with commit, which writes synchronously, so
     * the ID is on disk before it is returned and stays the same on later calls.
     */
    public String getDeviceId() {
        String deviceId = prefs.getString("KEY_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_DEVICE_ID", deviceId);
            editor.commit();
        }
        return deviceId;
    }


    public void setFullAdOn1Id(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_FULL_AD_ON_1_a", value);
        editor.apply();
    }

    public int getRunCount() {
        return prefs.getInt("KEY_RUN_COUNT_3", 0);
    }

    public void setFullAdOn2Id(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_FULL_AD_ON_2_a", value);
        editor.apply();
    }

    public int getSplashTime() {
        // Zero or negative stored values are treated as unset: after setSplashTime(0) this returns
        // 3500.
        int value = prefs.getInt("KEY_SPLASH_TIME", 3500);
        return value > 0 ? value : 3500;
    }

    public void setFullGapTime(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("KEY_FULL_GAP_TIME", value);
        editor.apply();
    }

    public String getSubPrice() {
        return prefs.getString("KEY_SUB_PRICE", null);
    }

    public void setGeo(String geo) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_GEO", geo);
        editor.commit();
    }

    public String getSubsSku() {
        // An empty or missing value falls back to the built-in default SKU.
        String skuList = prefs.getString("KEY_SUBS_SKU", "");
        if (StringUtils.isEmpty(skuList)) {
            return "subs_vip_1";
        }
        return skuList;
    }

    public void setLastFullAdShowTime(long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("KEY_LAST_FULL_AD_SHOW_TIME", value);
        editor.apply();
    }

    public String getSubsText() {
        return prefs.getString("KEY_SUBS_TXT", "");
    }

    public void setLocationList(List locationList) {
        // An empty list is ignored, so the previously stored list stays in place rather than being
        // cleared.
        if (locationList.size() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_LOCATION_LIST", Location.toJsonArray(locationList));
            editor.commit();
        }
    }

    public String getUserIp() {
        return prefs.getString("KEY_USER_IP", "");
    }

    public void setPreferGateway(String gw) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_PREFER_GW_2", gw);
        editor.apply();
    }

    public String getUserPhoto() {
        return prefs.getString("KEY_USER_PHOTO", null);
    }

    public void setProductList(List productList) {
        // As with locations, an empty product list leaves the stored one unchanged. This write
        // uses apply, so it finishes in the background.
        if (productList.size() > 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_PRODUCT_LIST", Product.toJsonArray(productList));
            editor.apply();
        }
    }

    /**
     * Synchronized with the singleton as the lock. Returns null when no user is stored or the JSON
     * cannot be parsed.
     */
    public synchronized UserInfo getUserInfo() {
        String userInfoJsonStr = prefs.getString("KEY_USERVO", null);
        if (userInfoJsonStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(userInfoJsonStr);
                return new UserInfo(jsonObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public void setProxyGmsEnable(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_PROXY_GMS_ENABLE", flag);
        editor.commit();
    }

    /**
     * Returns null when no version is stored, when saveVersion(null) removed it, or when the JSON
     * fails to parse.
     */
    public VersionInfo getVersion() {
        String versionInfoStr = prefs.getString("KEY_VERSION", null);
        if (versionInfoStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(versionInfoStr);
                return new VersionInfo(jsonObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    public void setProxySelf(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_PROXY_SELF", flag);
        editor.apply();
    }

    /**
     * Reads the stored user, clears it, and saves it back through saveUserInfo, which also
     * rewrites the username. It then clears the stored photo.
     */
    public UserInfo refreshUserInfo() {
        UserInfo info = getUserInfo();
        info.clear();
        saveUserInfo(info);
        setUserPhoto(null);
        return info;
    }

    public void setRated(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_RATED_2", flag);
        editor.commit();
    }

    public Location selectLocation(List locationList) {
        String currentLocation = instance.getCurrentLocation();
        Location selectedLocation = null;

        // A probe object holding only the saved location code. contains and indexOf find the
        // matching entry through Location's equals.
        Location currentLocationVO = new Location();
        currentLocationVO.setLocation(currentLocation);
        // fall back to the first location when the saved one is not in the list
        if (locationList.contains(currentLocationVO)) {
            selectedLocation = (Location) locationList.get(locationList.indexOf(currentLocationVO));
        } else if (locationList.size() > 0) {
            selectedLocation = (Location) locationList.get(0);
        }

        // The chosen location is saved at once, so a fallback choice becomes the new current
        // location.
        if (selectedLocation != null) {
            applyLocation(selectedLocation);
        }

        return selectedLocation;
    }

    public void setSendSpeedStat(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SEND_SPEED_STAT", flag);
        editor.apply();
    }

    public boolean isAllowInit() {
        return prefs.getBoolean("KEY_ALLOW_INIT", false);
    }

    public void setShared(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SHARED_2", flag);
        editor.commit();
    }

    public boolean isBannerAd1Enabled() {
        return prefs.getBoolean("KEY_BANNER_AD_1", false);
    }

    public void setShowContinueScreen(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SHOW_CONTINUE_SCREEN", flag);
        editor.apply();
    }

    public boolean isBannerAd2Enabled() {
        return prefs.getBoolean("KEY_BANNER_AD_2", false);
    }

    public void setSmartProxyEnable(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SMART_PROXY_ENABLE", flag);
        editor.commit();
    }

    public boolean isBatterySaveSkip() {
        return prefs.getBoolean("KEY_BATTERY_SAVE_SKIP", false);
    }

    public void setSplashAd(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_SPLASH_AD", flag);
        editor.apply();
    }

    public boolean isConnectAd() {
        return prefs.getBoolean("KEY_CONNECT_AD", false);
    }

    public void setSplashTime(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("KEY_SPLASH_TIME", value);
        editor.apply();
    }

    public boolean isHuaWeiAlertSkip() {
        return prefs.getBoolean("KEY_HUA_WEI_ALERT_SKIP", false);
    }

    public void setSubPrice(String price) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_SUB_PRICE", price);
        editor.commit();
    }

    public boolean isFakeMode() {
        return prefs.getBoolean("KEY_FAKE_MODE", false);
    }

    public void setSubsSku(String skuList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_SUBS_SKU", skuList);
        editor.apply();
    }

    public boolean isProxyGmsEnable() {
        return prefs.getBoolean("KEY_PROXY_GMS_ENABLE", false);
    }

    public void setSubsText(String txt) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_SUBS_TXT", txt);
        editor.apply();
    }

    public boolean isProxySelf() {
        return prefs.getBoolean("KEY_PROXY_SELF", false);
    }

    public void setTcpModeEnable(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_TCP_MODE_ENABLE", flag);
        editor.commit();
    }

    public boolean isRated() {
        return prefs.getBoolean("KEY_RATED_2", false);
    }

    public boolean isSendSpeedStat() {
        return prefs.getBoolean("KEY_SEND_SPEED_STAT", false);
    }

    public void setUserIp(String ip) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_USER_IP", ip);
        editor.commit();
    }

    public void addAllowApp(String packageName) {
        // Changes memory only; see saveAllowApps.
        allowApps.add(packageName);
    }

    public boolean isShared() {
        return prefs.getBoolean("KEY_SHARED_2", false);
    }

    public void setUserPhoto(String photo) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_USER_PHOTO", photo);
        editor.commit();
    }

    /**
     * Does nothing when the app label equals "apptest". Each new gateway not already stored is
     * inserted at the front, so the last new item ends up first. For example, stored [a,b,c,d] and
     * input [e,f] give [f,e,a,b,c,d], which is then cut to [f,e,a,b,c].
     */
    public void addApiGateways(List list) {

        String label = AppIdentity.getLabel(this.context);
        if ("apptest".equals(label)) {
            return;
        }

        List curList = getApiGateways();

        // Items already stored keep their current position. They are not moved to the front.
        for (String item : (List<String>) list) {
            if (!curList.contains(item)) {
                curList.add(0, item);
            }
        }

        // keep only the five newest gateways
        if (curList.size() > 5) {
            curList = curList.subList(0, 5);
        }

        // subList returns a view, but joinList reads it straight away, so the trimmed order is
        // what gets stored.
        String joinData = joinList(curList);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_API_GATEWAY", joinData);
        editor.commit();
    }

    public boolean isSmartProxyEnable() {
        return prefs.getBoolean("KEY_SMART_PROXY_ENABLE", false);
    }

    /**
     * A null user is ignored. The username is always rewritten from the user object, while the
     * channel is only overwritten when it is non-empty, so an earlier channel survives a user
     * without one.
     */
    public void saveUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_USERVO", userInfo.toJson());
            editor.commit();

            setUsername(userInfo.getUsername());

            String channel = userInfo.getChannel();
            if (channel != null && channel.length() > 0) {
                setChannel(channel);
            }
        }
    }

    /**
     * Adds the default package names to the current set without removing any entries, then saves
     * the whole set.
     */
    public void addDefaultAllowApps() {

        Set packages = AllowedAppsDefaults.getDefaultApps();
        Iterator iterator = packages.iterator();
        while (iterator.hasNext()) {
            String packageName = (String) iterator.next();
            allowApps.add(packageName);
        }

        saveAllowApps();
    }

    public boolean isSmartProxyActive() {
        // True only when the flag is on and at least one app is in the in-memory set, including
        // additions not yet saved.
        return isSmartProxyEnable() && getAllowApps().size() > 0;
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_USERNAME", username);
        editor.commit();
    }

    /**
     * Reads, adds one and commits synchronously, then returns the new count: the first call on a
     * fresh install returns 1.
     */
    public int incrementRunCount() {
        int runCount = getRunCount() + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("KEY_RUN_COUNT_3", runCount);
        editor.commit();
        return runCount;
    }

    public boolean isTcpModeEnable() {
        return prefs.getBoolean("KEY_TCP_MODE_ENABLE", false);
    }

    /**
     * A null version removes the key rather than storing "null", so getVersion returns null
     * afterwards.
     */
    public void saveVersion(VersionInfo versionInfo) {

        SharedPreferences.Editor editor = prefs.edit();
        if (versionInfo != null) {
            editor.putString("KEY_VERSION", versionInfo.toJson());
        } else {
            editor.remove("KEY_VERSION");
        }
        editor.commit();
    }

    public boolean isAppAllowed(String packageName) {
        // Checks the in-memory set, so it reflects unsaved addAllowApp and removeAllowApp calls.
        return allowApps.contains(packageName);
    }

    public void removeAllowApp(String packageName) {
        allowApps.remove(packageName);
    }

    public String getAdLink() {
        return prefs.getString("KEY_AD_LINK", "");
    }

    /**
     * Rebuilds the stored list. Old entries not in the input come first, in their old order, and
     * the input follows in its own order. For example, stored [a,b,c] and input [c,d] give
     * [a,b,c,d]. Unlike addApiGateways there is no size cap and no label check.
     */
    public void mergeApiGateways(List list) {

        List cur = getApiGateways();
        List merged = new ArrayList();
        for (String item : (List<String>) cur) {
            if (!list.contains(item)) {
                merged.add(item);
            }
        }

        for (String item : (List<String>) list) {
            // Also removes duplicates that appear within the input itself.
            if (!merged.contains(item)) {
                merged.add(item);
            }
        }

        String joinData = joinList(merged);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_API_GATEWAY", joinData);
        editor.commit();
    }

    public String getAdTitle() {
        return prefs.getString("KEY_AD_TITLE", "");
    }

    /**
     * Writes the whole in-memory set with a synchronous commit, replacing the stored value.
     */
    public void saveAllowApps()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_ALLOW_APPS", joinSet(allowApps));
        editor.commit();
    }

    public String getAlias() {
        return prefs.getString("KEY_ALIAS", "");
    }

    /**
     * Writes the location code and its display name together through saveCurrentLocation. A null
     * argument changes nothing.
     */
    public void applyLocation(Location selectedLocation) {
        if (selectedLocation == null) {
            return;
        }

        instance.saveCurrentLocation(selectedLocation.getLocation(), selectedLocation.getName());
    }

    /**
     * Returns the live synchronized set, not a copy, so changes made through it act like
     * addAllowApp and removeAllowApp and still need saveAllowApps.
     */
    public Set getAllowApps() {
        return allowApps;
    }

    /**
     * A null item removes the stored activity instead of writing an empty value.
     */
    public void saveActivity(ActionItem item) {
        SharedPreferences.Editor editor = prefs.edit();
        if(item != null) {
            editor.putString("KEY_ACTIVITY", item.toJson());
        } else {
            editor.remove("KEY_ACTIVITY");
        }
        editor.commit();
    }

    /**
     * Builds the ordered list of API hosts. Repeat calls in the same process return the cached
     * list, so gateways or a preferred gateway saved later are left out until the process
     * restarts. For example, with no preferred gateway and one stored gateway the list has 12
     * entries: the shuffled pair, two fixed hosts, fallbacks 1 to 7, then the decoded stored one.
     */
    public List getApiHosts()
    {
        if(apiHostCache.size() > 0) {
            return apiHostCache;
        }

        List hosts = new ArrayList();

        String label = AppIdentity.getLabel(this.context);
        if("apptest".equals(label)) {
            // When the label is "apptest" the list holds only this single fixed address.
            hosts.add("https://203.0.113.31");
        } else {
            //default list
            hosts.add(fallbackHost8);
            hosts.add(fallbackHost9);

            // Only the two entries added so far are shuffled, so each process starts with either
            // of them first. Everything after keeps a fixed order.
            Collections.shuffle(hosts);

            hosts.add(StringCipher.decrypt("OaEDXfSPtetHVRZ3cu563ACMUH/EjxsSASoeRyoUuloT9uweu5dPPQ=="));
            hosts.add(StringCipher.decrypt("OaEDXfSPtev59618AgkTdzHZ+aKwx4J+ASoeRyoUuloT9uweu5dPPQ=="));

            //fallback hosts
            hosts.add(fallbackHost1);
            hosts.add(fallbackHost2);
            hosts.add(fallbackHost3);
            hosts.add(fallbackHost4);
            hosts.add(fallbackHost5);
            hosts.add(fallbackHost6);
            hosts.add(fallbackHost7);

            //list from cache
            List apiGatewayList = getApiGateways();
            for(Object item : apiGatewayList) {
                String encodedHost = (String) item;
                // Stored gateways are decoded here, so they are stored in encoded form.
                hosts.add(UrlDecoder.decode(encodedHost));
            }
            String preferGateway = getPreferGateway();
            if(StringUtils.isNotEmpty(preferGateway)) {
                // The preferred gateway goes in ahead of every other entry, the shuffled pair
                // included.
                hosts.add(0, preferGateway);
            }
        }

        // The first call returns the local list, while later calls return the cache field itself.
        apiHostCache.clear();
        apiHostCache.addAll(hosts);

        return hosts;
    }

    public void setAdLink(String link) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_AD_LINK", link);
        editor.apply();
    }

    public void setAdTitle(String title) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_AD_TITLE", title);
        editor.apply();
    }

    public String getBannerAd1Id() {
        // An empty stored id falls back to the string resource. The "On" variant below uses the
        // same resource.
        String adId = prefs.getString("KEY_BA_AD_1_a", "");
        if (StringUtils.isEmpty(adId)) {
            adId = context.getString(R.string.admob_banner_1);
        }
        return adId;
    }

    public void setAlias(String alias) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_ALIAS", alias);
        editor.commit();
    }

    public String getBannerAd2Id() {
        String adId = prefs.getString("KEY_BA_AD_2_a", "");
        if (StringUtils.isEmpty(adId)) {
            adId = context.getString(R.string.admob_banner_2);
        }
        return adId;
    }

    public void setAllowInit() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_ALLOW_INIT", true);
        editor.commit();
    }

    public String getBannerAdOn1Id() {
        String adId = prefs.getString("KEY_BA_AD_ON_1_a", "");
        if (StringUtils.isEmpty(adId)) {
            adId = context.getString(R.string.admob_banner_1);
        }
        return adId;
    }

    public void setBannerAd1Id(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_BA_AD_1_a", value);
        editor.apply();
    }

    public String getBannerAdOn2Id() {
        String adId = prefs.getString("KEY_BA_AD_ON_2_a", "");
        if (StringUtils.isEmpty(adId)) {
            adId = context.getString(R.string.admob_banner_2);
        }
        return adId;
    }

    public void setBannerAd2Id(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_BA_AD_2_a", value);
        editor.apply();
    }

    public String getBannerAd1Size() {
        return prefs.getString("KEY_BANNER_AD_1_SIZE", "");
    }

    public void setBannerAdOn1Id(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_BA_AD_ON_1_a", value);
        editor.apply();
    }

    public String getChannel() {
        return prefs.getString("KEY_CHANNEL", "");
    }

    public void setBannerAdOn2Id(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_BA_AD_ON_2_a", value);
        editor.apply();
    }

    public int getCheckingTime() {
        // Zero or negative stored values fall back to 3000, as getSplashTime does with 3500.
        int value = prefs.getInt("KEY_CHECKING_TIME", 3000);
        return value > 0 ? value : 3000;
    }

    public void setBannerAd1Enabled(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_BANNER_AD_1", value);
        editor.apply();
    }

    public String getCurrentLocation() {
        // Null until a location has been saved. selectLocation then finds no match and falls back
        // to the first list entry.
        return prefs.getString("KEY_CURRENT_LOCATION", null);
    }

    public void setBannerAd1Size(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_BANNER_AD_1_SIZE", value);
        editor.apply();
    }

    public String getCurrentLocationName() {
        return prefs.getString("KEY_CURRENT_LOCATION_NAME", null);
    }

    public void setBannerAd2Enabled(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_BANNER_AD_2", value);
        editor.apply();
    }

    public String getFullAd1Id() {
        // The full-screen ids fall back to resources the same way, and the "On" variants share the
        // same two resources.
        String adId = prefs.getString("KEY_FULL_AD_1_a", "");
        if (StringUtils.isEmpty(adId)) {
            adId = context.getString(R.string.admob_full_1);
        }
        return adId;
    }

    public void setBatterySaveSkip(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_BATTERY_SAVE_SKIP", value);
        editor.apply();
    }

    public String getFullAd2Id() {
        String adId = prefs.getString("KEY_FULL_AD_2_a", "");
        if (StringUtils.isEmpty(adId)) {
            adId = context.getString(R.string.admob_full_2);
        }
        return adId;
    }

    public void setChannel(String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_CHANNEL", value);
        editor.commit();
    }

    public String getFullAdOn1Id() {
        String adId = prefs.getString("KEY_FULL_AD_ON_1_a", "");
        if (StringUtils.isEmpty(adId)) {
            adId = context.getString(R.string.admob_full_1);
        }
        return adId;
    }

    public void setCheckingTime(int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("KEY_CHECKING_TIME", value);
        editor.apply();
    }

    public String getFullAdOn2Id() {
        String adId = prefs.getString("KEY_FULL_AD_ON_2_a", "");
        if (StringUtils.isEmpty(adId)) {
            adId = context.getString(R.string.admob_full_2);
        }
        return adId;
    }

    public void setConnectAd(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("KEY_CONNECT_AD", value);
        editor.apply();
    }

    public String getGeo() {
        return prefs.getString("KEY_GEO", "");
    }

    /**
     * Both keys go into one editor and one commit, so the code and name are written together.
     */
    public void saveCurrentLocation(String location, String locationName) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("KEY_CURRENT_LOCATION", location);
        editor.putString("KEY_CURRENT_LOCATION_NAME", locationName);
        editor.commit();
    }

}
