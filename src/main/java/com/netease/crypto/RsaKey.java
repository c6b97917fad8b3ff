package com.netease.crypto;

public class RsaKey extends KeyBase {

    private BigNumber modulus;
    private BigNumber exponent;

    public RsaKey(BigNumber modN, BigNumber exp) {
        modulus = modN;
        exponent = exp;
    }

    public final BigNumber getModulus() {
        return modulus;
    }

    public final BigNumber getExponent() {
        return exponent;
    }
}
// class RsaKey
