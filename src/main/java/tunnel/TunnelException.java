package tunnel;

import java.io.IOException;

/**
 * A failure of the TLS tunnel other than a closed channel or a TLS protocol error.
 */
public class TunnelException extends IOException {
    public TunnelException(Throwable cause) {
        super(cause);
    }
}
