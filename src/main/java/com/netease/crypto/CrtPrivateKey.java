package com.netease.crypto;

public final class CrtPrivateKey extends RsaKey {
    private BigNumber p;
    private BigNumber q;
    private BigNumber dp;
    private BigNumber dq;
    private BigNumber qInv;

    public final BigNumber getP() {
        return p;
    }

    public final BigNumber getQ() {
        return q;
    }

    public final BigNumber getDp() {
        return dp;
    }

    public final BigNumber getDq() {
        return dq;
    }

    public final BigNumber getQInv() {
        return qInv;
    }

    protected CrtPrivateKey() {
        super(null, null);
    }
}
// class CrtPrivateKey
