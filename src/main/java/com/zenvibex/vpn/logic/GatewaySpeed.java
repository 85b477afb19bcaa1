package com.zenvibex.vpn.logic;

import app.config.Gateway;

/**
 * A candidate gateway with its measured speed and type (0 main, 1 relay, 2 TCP). Sorting puts
 * the faster (higher speed) first.
 */
public class GatewaySpeed implements Comparable<GatewaySpeed> {
    private Gateway gatewayVo;
    private long speed;
    private int gwType;

    public Gateway getGatewayVo() {
        return gatewayVo;
    }

    public void setGatewayVo(Gateway gatewayVo) {
        this.gatewayVo = gatewayVo;
    }

    public long getSpeed() {
        return speed;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getGwType() {
        return gwType;
    }

    public void setGwType(int gwType) {
        this.gwType = gwType;
    }

    @Override
    public int compareTo(GatewaySpeed other) {
        return Long.compare(other.speed, speed);
    }
}
