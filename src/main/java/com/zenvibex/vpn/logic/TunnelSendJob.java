/*
 * Reads outgoing packets from the VPN interface and forwards each as a type-2 frame over the
 * tunnel. The static SEND_LOCK is shared with TunnelHeartbeatJob, so each frame is written in one
 * piece without another thread's bytes in between. On any error the job logs it and calls the
 * parent's stopConnection, which closes the other jobs.
 */
package com.zenvibex.vpn.logic;

import android.os.ParcelFileDescriptor;

import tunnel.SslTunnel;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import util.AdLog;

public class TunnelSendJob extends Thread {
    /**
     * Static, so one lock covers every instance of this job and the heartbeat job across all
     * connections.
     */
    public static final Object SEND_LOCK = new Object();
    private TcpConnection parentThread;
    private ParcelFileDescriptor iface;
    private SslTunnel sslTunnel;

    public TunnelSendJob(TcpConnection parentThread, ParcelFileDescriptor iface, SslTunnel sslTunnel) {
        this.parentThread = parentThread;
        this.iface = iface;
        this.sslTunnel = sslTunnel;
    }

    /**
     * Closes the shared interface and tunnel so blocking reads here and in the receive job fail,
     * then interrupts this thread if it is not already flagged.
     */
    public void close() {
        if (iface != null) {
            try {
                iface.close();
            } catch (IOException e) {
                AdLog.logError(e);
            }
        }

        if (sslTunnel != null) {
            try {
                sslTunnel.close();
            } catch (IOException e) {
                AdLog.logError(e);
            }
        }

        if (!isInterrupted()) {
            interrupt();
        }
    }

    @Override
    public void run() {
        try {
            ByteBuffer eb = ByteBuffer.allocate(1680);
            FileInputStream localIn = new FileInputStream(iface.getFileDescriptor());
            while (true) {
                byte[] recv = new byte[1680];
                // Each read returns one packet from the interface; a zero or negative count writes
                // nothing and the loop reads again.
                int len = localIn.read(recv);
                if (len > 0) {
                    synchronized (SEND_LOCK) {
                        // The frame is a 4-byte length of len + 1, then type 2, then the packet;
                        // for example, a 100-byte packet becomes 105 bytes written.
                        eb.putInt(len + 1);
                        byte msgType = 2;
                        eb.put(msgType);
                        eb.put(recv, 0, len);
                        eb.flip();
                        sslTunnel.write(eb);
                        eb.clear();
                    }

                }
            }
        } catch (Throwable e) {
            AdLog.logError(e);
            parentThread.stopConnection();
        }
    }
}
