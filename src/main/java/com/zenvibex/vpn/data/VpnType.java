package com.zenvibex.vpn.data;

/**
 * The connection type charon is told to set up, by its identifier.
 */
public enum VpnType {
    IKEV2_EAP("ikev2-eap");

    private final String mIdentifier;

    VpnType(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }
}
