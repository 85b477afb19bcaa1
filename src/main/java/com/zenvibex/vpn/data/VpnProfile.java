package com.zenvibex.vpn.data;

import com.zenvibex.vpn.logic.TcpConnection;

/**
 * One connection attempt to one gateway: where, as whom, over which gateway type (0 main, 1 relay:
 * charon over UDP; 2: TCP tunnel), and for TCP the session running it and how often it was
 * restarted.
 */
public class VpnProfile {
    private String mName;
    private String mGateway;
    private Integer mPort;
    private String mUsername;
    private String mPassword;
    private String mCertificate;
    private int mGwType;
    private VpnType mVpnType = VpnType.IKEV2_EAP;
    private int mReconnectCount;
    private TcpConnection mTcpConnection;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        mGateway = gateway;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Holds the gateway's certificate text (PEM).
     */
    public String getCertificate() {
        return mCertificate;
    }

    public void setCertificate(String certificate) {
        mCertificate = certificate;
    }

    public int getGwType() {
        return mGwType;
    }

    public void setGwType(int gwType) {
        mGwType = gwType;
    }

    public VpnType getVpnType() {
        return mVpnType;
    }

    public int getReconnectCount() {
        return mReconnectCount;
    }

    public void addReconnectCount() {
        mReconnectCount++;
    }

    public TcpConnection getTcpConnection() {
        return mTcpConnection;
    }

    public void setTcpConnection(TcpConnection connection) {
        mTcpConnection = connection;
    }
}
