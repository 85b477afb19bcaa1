package e8;

import javax.net.ssl.X509TrustManager;

import g8.a_2;
import g8.b_2;
import g8.c_2;

/**
 * The platform's TLS helpers. One instance serves the whole process.
 */
public class f_2 {
    private static final f_2 a = new f_2();

    public static f_2 j() {
        return a;
    }

    /**
     * A chain cleaner that rebuilds peer chains up to one of the trust manager's accepted
     * issuers.
     */
    public c_2 c(X509TrustManager trustManager) {
        return new a_2(new b_2(trustManager.getAcceptedIssuers()));
    }
}
