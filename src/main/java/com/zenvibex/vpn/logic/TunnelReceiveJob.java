/*
 * Reads frames from the tunnel with TcpConnection.readMsg and writes each packet payload to the
 * VPN interface. Any error, including the tunnel or interface being closed, ends the job and calls
 * the parent's stopConnection, which shuts down the sibling jobs.
 */
package com.zenvibex.vpn.logic;

import android.os.ParcelFileDescriptor;

import tunnel.SslTunnel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import util.AdLog;

public class TunnelReceiveJob extends Thread {
    private TcpConnection parentThread;
    private ParcelFileDescriptor iface;
    private SslTunnel sslTunnel;

    public TunnelReceiveJob(TcpConnection parentThread, ParcelFileDescriptor iface, SslTunnel sslTunnel) {
        this.parentThread = parentThread;
        this.iface = iface;
        this.sslTunnel = sslTunnel;
    }

    /**
     * Closing the interface and tunnel makes the blocking reads in this job and in the send job
     * fail, which ends their loops; the thread is then interrupted if it is not already flagged.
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
            // Room for the longest frame readMsg accepts: the 4-byte length and 1800 bytes.
            ByteBuffer eb = ByteBuffer.allocate(4 + 1800);
            FileOutputStream localOut = new FileOutputStream(this.iface.getFileDescriptor());

            // Runs until an exception. One buffer is kept across calls because readMsg may leave
            // the start of the next frame in it.
            while (true) {
                SuperMsg msg = TcpConnection.readMsg(sslTunnel, eb);
                // Type 2 carries one IP packet, written to the interface as it is. Type 3 is
                // logged and dropped, and any other type, such as keep-alive 0, is ignored.
                if (msg.msgType == 2) {
                    localOut.write(msg.data);
                } else if (msg.msgType == 3) {
                    AdLog.log("Error type, pass now...");
                }
            }
        } catch (Throwable e) {
            AdLog.logError(e);
            parentThread.stopConnection();
        }
    }
}
