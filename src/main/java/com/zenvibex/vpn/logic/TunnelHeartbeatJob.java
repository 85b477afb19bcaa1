/*
 * Sends a keep-alive frame over the tunnel about every 30 seconds until closed, checking once per
 * second. Each write happens under TunnelSendJob.SEND_LOCK, so it never interleaves with packet
 * frames. close sets the stop flag and interrupts the sleep.
 */
package com.zenvibex.vpn.logic;

import tunnel.SslTunnel;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TunnelHeartbeatJob extends Thread {
    private long lastTime;
    private boolean stop;
    private SslTunnel sslTunnel;

    public TunnelHeartbeatJob(SslTunnel sslTunnel) {
        lastTime = System.currentTimeMillis();
        stop = false;
        this.sslTunnel = sslTunnel;
    }

    public void close() {
        stop = true;
        interrupt();
    }

    @Override
    public void run() {
        ByteBuffer eb = ByteBuffer.allocate(1680);
        byte[] keepAliveBuf = new byte[3];
        java.util.Arrays.fill(keepAliveBuf, (byte) 1);
        try {
            while (!stop) {
                Thread.sleep(1000);
                // lastTime changes only after this job's own writes, so keep-alives go out roughly
                // every 30 seconds whatever other traffic flows.
                if (System.currentTimeMillis() - lastTime > 30000) {
                    synchronized (TunnelSendJob.SEND_LOCK) {
                        // The frame is 8 bytes: length 4 (the type byte plus three payload bytes
                        // of value 1), then type 0, then the payload.
                        eb.putInt(4);
                        byte msgType = 0;
                        eb.put(msgType);
                        eb.put(keepAliveBuf, 0, 3);
                        eb.flip();
                        sslTunnel.write(eb);
                        eb.clear();
                        lastTime = System.currentTimeMillis();
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // An interrupt from close or a write failure ends the loop; the error is only printed.
            e.printStackTrace();
        }
    }
}
