package g8;

import e8.f_2;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class c_2 {
    /**
     * Returns the chain to accept for hostname, or throws when it cannot be verified.
     */
    public abstract List a(List chain, String hostname) throws SSLPeerUnverifiedException;

    public static c_2 b(X509TrustManager trustManager) {
        // Delegates to the object from f_2.j() for this trust manager.
        return f_2.j().c(trustManager);
    }

}
