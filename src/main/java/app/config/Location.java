/*
 * Models one selectable location that can be parsed from JSON or built and changed through
 * setters. Static helpers turn a list of them into a JSON array string and back. Only location,
 * country, name, info and locale pass through JSON. pingMs and selected are kept in memory only,
 * so a round trip through toJsonArray and parseList resets them to 0.0 and false. Equality depends
 * on the location string alone.
 */
package app.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Location extends BaseModel {
    private String country;
    private String info;
    private String locale;
    private String location;
    private String name;
    private double pingMs = 0.0d;
    private boolean selected = false;

    public Location() {
    }

    public String getCountry() {
        return this.country;
    }

    public String getInfo() {
        return this.info;
    }

    public String getLocale() {
        return this.locale;
    }

    public String getLocation() {
        return this.location;
    }

    public String getName() {
        return this.name;
    }

    public void setPingMs(double pingMs) {
        this.pingMs = pingMs;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Two instances are equal when their location strings match, whatever their names or ping
     * differ in. An instance whose location is null equals no object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Location) {
            if (this.location != null && this.location.equals(((Location) obj).getLocation())) {
                return true;
            }
        }
        return false;
    }

    /**
     * In org.json, put with a null value removes the key, so a null field is simply absent from
     * the output rather than written as null. Any exception makes this return null, which
     * toJsonArray skips.
     */
    private JSONObject toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("location", this.location);
            jsonObject.put("country", this.country);
            jsonObject.put("name", this.name);
            jsonObject.put("info", this.info);
            jsonObject.put("locale", this.locale);
            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Every element must be a Location; anything else makes the cast throw ClassCastException out
     * of this method. An empty list gives "[]".
     */
    public static String toJsonArray(List list) {
        JSONArray jsonArray = new JSONArray();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            JSONObject json = ((Location) it.next()).toJson();
            if (json != null) {
                jsonArray.put(json);
            }
        }
        return jsonArray.toString();
    }

    /**
     * Never returns null. Unparseable JSON gives an empty list, and a non-object element at index
     * i keeps the i Locations before it.
     */
    public static List parseList(String json) {
        ArrayList locations = new ArrayList();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                locations.add(new Location(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locations;
    }

    /**
     * Missing keys leave fields null. The first value that cannot be read as a string stops the
     * remaining reads, so locale stays null if, for example, name fails.
     */
    public Location(JSONObject jsonObject) {
        try {
            if (jsonObject.has("location")) {
                this.location = jsonObject.getString("location");
            }
            if (jsonObject.has("country")) {
                this.country = jsonObject.getString("country");
            }
            if (jsonObject.has("name")) {
                this.name = jsonObject.getString("name");
            }
            if (jsonObject.has("info")) {
                this.info = jsonObject.getString("info");
            }
            if (jsonObject.has("info")) {
                this.info = jsonObject.getString("info");
            }
            if (jsonObject.has("locale")) {
                this.locale = jsonObject.getString("locale");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
