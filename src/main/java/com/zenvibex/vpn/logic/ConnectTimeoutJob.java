package com.zenvibex.vpn.logic;

/**
 * Gives a TCP session a deadline to come up. If it is not connected by then, its jobs are closed
 * and its thread interrupted, which closes the blocking channel it is connecting or handshaking
 * on, so the session fails and the service moves on.
 */
public class ConnectTimeoutJob extends Thread {
    private final TcpConnection connection;
    private final long timeoutMs;

    public ConnectTimeoutJob(TcpConnection connection, long timeoutMs) {
        this.connection = connection;
        this.timeoutMs = timeoutMs;
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            Thread.sleep(timeoutMs);
        } catch (InterruptedException e) {
            return;
        }
        if (connection.isAlive() && !connection.isConnected()) {
            connection.stopConnection();
            connection.interrupt();
        }
    }
}
