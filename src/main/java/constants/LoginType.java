package constants;

/**
 * How the account signs in, as stored in UserInfo's loginType.
 */
public final class LoginType {
    /**
     * The device's own registered account (username and password from registration).
     */
    public static final int DEFAULT = 0;
    /**
     * A signed-in account; its signInUsername and signInPassword are used.
     */
    public static final int ACCOUNT = 1;

    private LoginType() {
    }
}
