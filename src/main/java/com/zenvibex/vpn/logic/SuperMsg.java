package com.zenvibex.vpn.logic;

/**
 * One frame of the TCP tunnel: its type (0 keepalive, 1 handshake, 2 IP packet) and payload.
 */
public class SuperMsg {
    public byte msgType;
    public byte[] data;
}
