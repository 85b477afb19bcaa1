package com.zenvibex.vpn.logic;

/**
 * Gate for the fetches charon asks for (CRLs, OCSP): they are allowed only while a connection is
 * being set up or running, and refused once it is being torn down.
 */
public class SimpleFetcher {
    private static volatile boolean sDisabled;

    public static void enable() {
        sDisabled = false;
    }

    public static void disable() {
        sDisabled = true;
    }
}
