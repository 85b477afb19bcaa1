/*
 * Describes one gateway endpoint built from a JSON object and lets it be passed between Android
 * components as a Parcelable. The JSON constructor reads the address, location, certificate, port,
 * key string and type, each optional. The parcel form writes ip, location, cert and port, and the
 * Parcel constructor reads them back in that same order.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Gateway extends BaseModel implements Parcelable {
    private String ip;
    private String location;
    private String cert;
    private Integer port;
    private String psk;
    private Integer gwType;

    public Gateway(JSONObject jsonObject) {
        try {

            if(jsonObject.has("ip")) {
                ip = jsonObject.getString("ip");
            }

            if(jsonObject.has("location")) {
                location = jsonObject.getString("location");
            }

            if(jsonObject.has("cert")) {
                cert = jsonObject.getString("cert");
            }

            if(jsonObject.has("port")) {
                port = jsonObject.getInt("port");
            }

            if(jsonObject.has("psk")) {
                psk = jsonObject.getString("psk");
            }

            // gwType defaults to 0 when the key is absent. If an earlier read threw, this line is
            // skipped and gwType stays null.
            gwType = jsonObject.has("gwType") ? jsonObject.getInt("gwType") : 0;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reads must match the write order in writeToParcel: three strings, then a value.
     * readValue returns null when null was written for the port.
     */
    public Gateway(Parcel in) {
        ip = in.readString();
        location = in.readString();
        cert = in.readString();
        port = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public String getCert() {
        return cert;
    }

    public Integer getGwType()
    {
        return gwType;
    }

    public String getIp() {
        return ip;
    }

    public Integer getPort() {
        return port;
    }


    /**
     * The Parcelable contract needs this static field to rebuild instances and arrays from a
     * Parcel.
     */
    public static final Parcelable.Creator<Gateway> CREATOR = new Creator<Gateway>() {
        @Override
        public Gateway createFromParcel(Parcel source) {
            return new Gateway(source);
        }

        @Override
        public Gateway[] newArray(int size) {
            return new Gateway[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * port may be null (no port key in the JSON); writeValue carries that as it is.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added or reordered here must be matched in the Parcel constructor, or values
        // are read into the wrong fields.
        dest.writeString(this.ip);
        dest.writeString(this.location);
        dest.writeString(this.cert);
        dest.writeValue(this.port);
    }
}
