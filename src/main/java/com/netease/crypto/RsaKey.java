/*
 * RSA key holding a modulus and an exponent. RsaCipher sizes lengths from the modulus bit length
 * and raises input to the exponent.
 */
package com.netease.crypto;

import java.math.BigInteger;

public class RsaKey extends KeyBase {

    private BigInteger modulus;
    private BigInteger exponent;

    public RsaKey(BigInteger modN, BigInteger exp) {
        modulus = modN;
        exponent = exp;
    }

    public final BigInteger getModulus() {
        return modulus;
    }

    public final BigInteger getExponent() {
        return exponent;
    }
}
// class RsaKey
