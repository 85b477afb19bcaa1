/*
 * Holds an account's credentials, login mode, and VIP and subscription timing. It is built from a
 * JSON object, written back with toJson, and passed between Android components as a Parcelable.
 * The JSON constructor and toJson use the same sixteen keys, and writeToParcel and the Parcel
 * constructor handle the same sixteen fields in the same order. Derived getters pick the
 * credentials in use and compute remaining time. clear drops sign-in, VIP and subscription state
 * but keeps the base username, password, channel and alias.
 */
package app.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.TimeZone;

import constants.LoginType;
import util.StringUtils;

import org.json.JSONObject;

public class UserInfo extends BaseModel implements Parcelable {
    /**
     * Required by the Parcelable contract: the framework calls createFromParcel to rebuild an
     * instance through the Parcel constructor, and newArray to allocate typed arrays.
     */
    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

        @Override
        public UserInfo createFromParcel(Parcel parcel) {
            return new UserInfo(parcel);
        }

        @Override
        public UserInfo[] newArray(int i) {
            return new UserInfo[i];
        }
    };
    private String alias;
    private String channel;
    /**
     * The reference point that getSubsRemainingSec subtracts from subsEndSec in place of reading
     * the device clock.
     */
    private long dataTimeSec;
    private String email;
    private boolean needRecover;
    private String password;
    private long sessionTime;
    private String signInPassword;
    private String signInUsername;
    private String subsId;
    private long subsEndSec;
    private String username;
    private long vipEndSec;
    private long vipRemainSec;
    private int vipType;
    /**
     * Starts at LoginType.DEFAULT. The JSON constructor keeps that value when "loginType" is
     * absent, clear restores it, and the Parcel constructor overwrites it with the value read.
     */
    private int loginType = LoginType.DEFAULT;

    public String getChannel() {
        return this.channel;
    }

    public long getDataTimeSec() {
        return this.dataTimeSec;
    }

    /**
     * Returns signInPassword only when both sign-in fields pass StringUtils.isNotEmpty, otherwise
     * password. The condition matches getEffectiveUsername, so a username and password fetched
     * together come from the same pair.
     */
    public String getEffectivePassword() {
        return (StringUtils.isNotEmpty(this.signInUsername) && StringUtils.isNotEmpty(this.signInPassword)) ? this.signInPassword : this.password;
    }

    /**
     * For example, signInUsername "a" with an empty signInPassword fails the test, so username is
     * returned.
     */
    public String getEffectiveUsername() {
        return (StringUtils.isNotEmpty(this.signInUsername) && StringUtils.isNotEmpty(this.signInPassword)) ? this.signInUsername : this.username;
    }

    public String getEmail() {
        return this.email;
    }

    public int getLoginType() {
        return this.loginType;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Subtracts the current epoch second (UTC milliseconds divided by 1000) from vipEndSec and
     * clamps negatives to 0. For example, vipEndSec 1000100 at current second 1000000 gives 100,
     * and any moment after vipEndSec gives 0.
     */
    public long getRemainingVipSec() {
        long vipEndSec2 = this.vipEndSec - (Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000);
        if (vipEndSec2 <= 0) {
            return 0;
        }
        return vipEndSec2;
    }

    public long getSessionTime() {
        return this.sessionTime;
    }

    public String getSignInPassword() {
        return this.signInPassword;
    }

    public String getSignInUsername() {
        return this.signInUsername;
    }

    public String getSubsId() {
        return this.subsId;
    }

    /**
     * Measured against the stored dataTimeSec, not the clock. subsEndSec 5000 with dataTimeSec
     * 3000 gives 2000, and with dataTimeSec 6000 it gives 0.
     */
    public long getSubsRemainingSec() {
        long subsEndSec2 = this.subsEndSec - this.dataTimeSec;
        if (subsEndSec2 <= 0) {
            return 0;
        }
        return subsEndSec2;
    }

    public String getUsername() {
        return this.username;
    }

    public long getVipEndSec() {
        return this.vipEndSec;
    }

    public int getVipType() {
        return this.vipType;
    }

    public boolean isNeedRecover() {
        return this.needRecover;
    }

    /**
     * True only for LoginType.ACCOUNT with both sign-in fields passing StringUtils.isNotEmpty.
     * getEffectiveUsername ignores loginType, so it can return the sign-in name while this returns
     * false.
     */
    public boolean isSignInLogin() {
        return this.loginType == LoginType.ACCOUNT && StringUtils.isNotEmpty(this.signInUsername) && StringUtils.isNotEmpty(this.signInPassword);
    }

    @Override
    public int describeContents() {
        // 0 tells the framework that the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Absent keys leave fields at their defaults. A value of the wrong type ends parsing, so the
     * keys after it are not read; after a bad loginType, for example, the VIP and subscription
     * values are not read.
     */
    public UserInfo(JSONObject jsonObject) {
        try {
            if (jsonObject.has("username")) {
                this.username = jsonObject.getString("username");
            }
            if (jsonObject.has("password")) {
                this.password = jsonObject.getString("password");
            }
            if (jsonObject.has("channel")) {
                this.channel = jsonObject.getString("channel");
            }
            if (jsonObject.has("alias")) {
                this.alias = jsonObject.getString("alias");
            }
            if (jsonObject.has("signInUsername")) {
                this.signInUsername = jsonObject.getString("signInUsername");
            }
            if (jsonObject.has("signInPassword")) {
                this.signInPassword = jsonObject.getString("signInPassword");
            }
            if (jsonObject.has("loginType")) {
                this.loginType = jsonObject.getInt("loginType");
            }
            if (jsonObject.has("vipType")) {
                this.vipType = jsonObject.getInt("vipType");
            }
            if (jsonObject.has("vipRemainSec")) {
                this.vipRemainSec = jsonObject.getLong("vipRemainSec");
            }
            if (jsonObject.has("vipEndSec")) {
                this.vipEndSec = jsonObject.getInt("vipEndSec");
            }
            if (jsonObject.has("email")) {
                this.email = jsonObject.getString("email");
            }
            if (jsonObject.has("needRecover")) {
                this.needRecover = jsonObject.getBoolean("needRecover");
            }
            if (jsonObject.has("sessionTime")) {
                this.sessionTime = jsonObject.getLong("sessionTime");
            }
            if (jsonObject.has("subsId")) {
                this.subsId = jsonObject.getString("subsId");
            }
            if (jsonObject.has("subsEndSec")) {
                this.subsEndSec = jsonObject.getLong("subsEndSec");
            }
            if (jsonObject.has("dataTimeSec")) {
                this.dataTimeSec = jsonObject.getLong("dataTimeSec");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the object as a string, or null if building it throws. Null string fields are left
     * out because org.json's put removes a key whose value is null, and the JSON constructor then
     * leaves those fields null again.
     */
    public String toJson() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("username", this.username);
            jSONObject.put("password", this.password);
            jSONObject.put("channel", this.channel);
            jSONObject.put("alias", this.alias);
            jSONObject.put("signInUsername", this.signInUsername);
            jSONObject.put("signInPassword", this.signInPassword);
            jSONObject.put("loginType", this.loginType);
            jSONObject.put("vipType", this.vipType);
            jSONObject.put("vipEndSec", this.vipEndSec);
            jSONObject.put("vipRemainSec", this.vipRemainSec);
            jSONObject.put("email", this.email);
            jSONObject.put("needRecover", this.needRecover);
            jSONObject.put("sessionTime", this.sessionTime);
            jSONObject.put("subsId", this.subsId);
            jSONObject.put("subsEndSec", this.subsEndSec);
            jSONObject.put("dataTimeSec", this.dataTimeSec);
            return jSONObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps username, password, channel, alias and dataTimeSec. Resetting loginType to DEFAULT and
     * the sign-in fields to null makes isSignInLogin false and sends both effective-credential
     * getters back to the base pair.
     */
    public void clear() {
        this.signInUsername = null;
        this.signInPassword = null;
        this.loginType = LoginType.DEFAULT;
        this.vipType = 0;
        this.vipEndSec = 0;
        this.vipRemainSec = 0;
        this.email = null;
        this.needRecover = false;
        this.sessionTime = 0;
        this.subsId = null;
        this.subsEndSec = 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one method without the other shifts every later read.
     */
    public UserInfo(Parcel parcel) {
        this.username = parcel.readString();
        this.password = parcel.readString();
        this.channel = parcel.readString();
        this.alias = parcel.readString();
        this.signInUsername = parcel.readString();
        this.signInPassword = parcel.readString();
        this.loginType = parcel.readInt();
        this.vipType = parcel.readInt();
        this.vipEndSec = parcel.readLong();
        this.vipRemainSec = parcel.readLong();
        this.email = parcel.readString();
        // needRecover travels as an int: 1 for true, 0 for false.
        this.needRecover = parcel.readInt() == 1;
        this.sessionTime = parcel.readLong();
        this.subsId = parcel.readString();
        this.subsEndSec = parcel.readLong();
        this.dataTimeSec = parcel.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.username);
        parcel.writeString(this.password);
        parcel.writeString(this.channel);
        parcel.writeString(this.alias);
        parcel.writeString(this.signInUsername);
        parcel.writeString(this.signInPassword);
        parcel.writeInt(this.loginType);
        parcel.writeInt(this.vipType);
        parcel.writeLong(this.vipEndSec);
        parcel.writeLong(this.vipRemainSec);
        parcel.writeString(this.email);
        parcel.writeInt(this.needRecover ? 1 : 0);
        parcel.writeLong(this.sessionTime);
        parcel.writeString(this.subsId);
        parcel.writeLong(this.subsEndSec);
        parcel.writeLong(this.dataTimeSec);
    }
}
