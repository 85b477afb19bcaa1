package com.zenvibex.vpn.logic.imc;

/**
 * The endpoint-assessment verdict charon reports for a connection (TNC/IMC).
 */
public enum ImcState {
    UNKNOWN(0),
    ALLOW(1),
    BLOCK(2),
    ISOLATE(3);

    private final int mValue;

    ImcState(int value) {
        mValue = value;
    }

    /**
     * Null for a value charon does not define.
     */
    public static ImcState fromValue(int value) {
        for (ImcState state : values()) {
            if (state.mValue == value) {
                return state;
            }
        }
        return null;
    }
}
