package tunnel;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import tlschannel.ClientTlsChannel;

/**
 * TLS client over a connected, blocking SocketChannel; tls-channel's ClientTlsChannel does the
 * work. The handshake runs on the first read or write. Reads and writes may come from different
 * threads; close() also closes the socket, which ends reads blocked in other threads.
 */
public class SslTunnel implements Closeable {
    private final ClientTlsChannel mChannel;

    private SslTunnel(ClientTlsChannel channel) {
        mChannel = channel;
    }

    public static Builder create(SocketChannel channel, SSLContext context) {
        return new Builder(ClientTlsChannel.newBuilder(channel, context));
    }

    public static class Builder {
        private final ClientTlsChannel.Builder mBuilder;

        private Builder(ClientTlsChannel.Builder builder) {
            mBuilder = builder;
        }

        public SslTunnel build() {
            return new SslTunnel(mBuilder.build());
        }
    }

    /**
     * Blocks until at least one byte is read; -1 at end of stream.
     */
    public int read(ByteBuffer dst) throws TunnelException, ClosedChannelException, SSLException {
        try {
            return mChannel.read(dst);
        } catch (ClosedChannelException | SSLException e) {
            throw e;
        } catch (IOException e) {
            throw new TunnelException(e);
        }
    }

    /**
     * Writes all remaining bytes of src.
     */
    public int write(ByteBuffer src) throws IOException {
        return mChannel.write(src);
    }

    @Override
    public void close() throws IOException {
        mChannel.close();
    }
}
