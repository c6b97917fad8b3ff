/*
 * RSA private key in Chinese-remainder form, holding p, q, dp, dq and qInv. RsaCipher checks for
 * this type and then uses these values in place of the modulus and exponent.
 */
package com.netease.crypto;

import java.math.BigInteger;

public final class CrtPrivateKey extends RsaKey {
    private BigInteger p;
    private BigInteger q;
    private BigInteger dp;
    private BigInteger dq;
    private BigInteger qInv;

    public final BigInteger getP() {
        return p;
    }

    public final BigInteger getQ() {
        return q;
    }

    public final BigInteger getDp() {
        return dp;
    }

    public final BigInteger getDq() {
        return dq;
    }

    public final BigInteger getQInv() {
        return qInv;
    }

    protected CrtPrivateKey() {
        super(null, null);
    }
}
// class CrtPrivateKey
