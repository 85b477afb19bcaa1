/*
 * Holds one product entry read from JSON (id, name, info, price, duration). Static helpers write a
 * list of them to a JSON array string and parse it back. It is Serializable, so instances can also
 * travel in Java-serialized form. Parsing, like the other models here, stops at the first bad
 * value and only prints the error.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Product extends BaseModel implements Serializable {
    private String id;
    private String info;
    private String name;
    /**
     * A boxed Double, so a missing "price" key stays null instead of reading as 0.0.
     */
    private Double price;
    /**
     * Read with getInt; 0 when the key is absent.
     */
    private int duration;

    public String getId() {
        return this.id;
    }

    public String getInfo() {
        return this.info;
    }

    public String getName() {
        return this.name;
    }

    public Double getPrice() {
        return this.price;
    }

    public Product(JSONObject jSONObject) {
        try {
            if (jSONObject.has("id")) {
                this.id = jSONObject.getString("id");
            }
            if (jSONObject.has("name")) {
                this.name = jSONObject.getString("name");
            }
            if (jSONObject.has("info")) {
                this.info = jSONObject.getString("info");
            }
            if (jSONObject.has("price")) {
                this.price = Double.valueOf(jSONObject.getDouble("price"));
            }
            if (jSONObject.has("duration")) {
                this.duration = jSONObject.getInt("duration");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null price or string field drops its key, because org.json's put removes keys for null
     * values. Duration is always written, so a product parsed without duration comes back with
     * duration 0.
     */
    private JSONObject toJson() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("id", this.id);
            jSONObject.put("name", this.name);
            jSONObject.put("info", this.info);
            jSONObject.put("price", this.price);
            jSONObject.put("duration", this.duration);
            return jSONObject;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The cast to List<Product> is unchecked. A non-Product element fails with ClassCastException
     * inside the loop, not at the cast.
     */
    public static String toJsonArray(List list) {
        JSONArray jSONArray = new JSONArray();
        for (Product product : (List<Product>) list) {
            JSONObject json2 = product.toJson();
            if (json2 != null) {
                jSONArray.put(json2);
            }
        }
        return jSONArray.toString();
    }

    /**
     * Never returns null: bad JSON yields an empty list, and a bad element keeps the products
     * before it.
     */
    public static List parseList(String str) {
        ArrayList arrayList = new ArrayList();
        try {
            JSONArray jSONArray = new JSONArray(str);
            for (int i = 0; i < jSONArray.length(); i++) {
                arrayList.add(new Product(jSONArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }
}
