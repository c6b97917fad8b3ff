/*
 * Raw RSA without a padding scheme. process reads the input as an unsigned integer and raises it
 * to the key's exponent modulo the modulus, or uses the CRT values for a CrtPrivateKey. It then
 * sizes the result to the modulus byte length. init must run before process; it sets isPublic to
 * true, which selects the length rules.
 */
package com.netease.crypto;

import java.math.BigInteger;

public final class RsaCipher {
    private RsaKey key;
    private int padding;
    private boolean isPublic;

    /**
     * Returns the largest input length in bytes. It is one below the modulus byte length when
     * isPublic and the full length otherwise; for a 1024-bit modulus that is 127 or 128.
     */
    private int maxInputLength() {
        if (isPublic) {
            int modWidth = key.getModulus().bitLength();
            return (modWidth + 7) / 8 - 1;
        }

        int modWidth = key.getModulus().bitLength();
        return (modWidth + 7) / 8;
    }

    private int outputLength() {
        if (isPublic) {
            int modWidth = key.getModulus().bitLength();
            return (modWidth + 7) / 8;
        }

        int modWidth = key.getModulus().bitLength();
        return (modWidth + 7) / 8 - 1;
    }

    public final void init(KeyMarker key) {
        this.key = (RsaKey) key;
        this.isPublic = true;

        int modWidth = this.key.getModulus().bitLength();
        // padding counts the unused high bits in the modulus's top byte. A 1020-bit modulus gives
        // 8 - 4 = 4; a 1024-bit modulus gives 0.
        this.padding = (modWidth % 8 == 0) ? 0 : (8 - (modWidth % 8));
    }

    public final byte[] process(byte[] datain, int len) {
        if (len > maxInputLength() + 1) {
            throw rethrow(new Exception("input too large for RSA cipher.\n"));
        }

        // When the input is one byte longer than maxInputLength, the bit 0x80 >> padding in its
        // first byte is tested, and the input is rejected if that bit is set. With padding 0 this
        // is the top bit.
        if (len == maxInputLength() + 1 && (datain[0] & (0x80 >> padding)) != 0) {
            throw rethrow(new Exception("input too large for RSA cipher.\n"));
        }

        // make input big-int: BigInteger
        byte[] input;
        if (len != datain.length) {
            input = new byte[len];
            System.arraycopy(datain, 0, input, 0, len);
        } else {
            input = datain;
        }

        // Signum 1 reads the bytes as a non-negative big-endian number, so a leading 0xFF byte
        // does not make it negative.
        BigInteger in = new BigInteger(1, input);

        byte[] res;
        if (key instanceof CrtPrivateKey) {
            // p, q, Mp = C ^ Dp, Mq = C ^ Dq, result = (( Mp - Mq) * inverseQ) % p)*q + Mq
            CrtPrivateKey crtKey = (CrtPrivateKey) key;
            BigInteger p = crtKey.getP();
            BigInteger q = crtKey.getQ();
            BigInteger dp = crtKey.getDp();
            BigInteger dq = crtKey.getDq();
            BigInteger qInv = crtKey.getQInv();

            BigInteger vp = in.remainder(p).modPow(dp, p);
            BigInteger vq = in.remainder(q).modPow(dq, q);
            // Unlike remainder, mod returns a value in [0, p) even when vp - vq is negative.
            BigInteger u = ((vp.subtract(vq)).multiply(qInv)).mod(p);
            BigInteger i = (u.multiply(q)).add(vq);

            res = i.toByteArray();
        } else {

            // input = input ^ key.exponent mod key.n
            res = in.modPow(key.getExponent(), key.getModulus()).toByteArray();
        }

        // toByteArray adds a zero sign byte when the top bit is set. So for a 1024-bit modulus, a
        // 129-byte result is trimmed to 128, and a shorter one is left-padded with zeros to 128.
        if (isPublic) {
            if (res[0] == 0 && res.length > outputLength()) {
                // trim it
                byte[] padded = new byte[res.length - 1];
                System.arraycopy(res, 1, padded, 0, padded.length);
                res = padded;
            } else if (res.length < outputLength()) {
                // pad it
                byte[] padded = new byte[outputLength()];
                System.arraycopy(res, 0, padded, padded.length - res.length, res.length);
                res = padded;
            }
        } else {
            if (res[0] == 0) {
                byte[] padded = new byte[res.length - 1];
                System.arraycopy(res, 1, padded, 0, padded.length);
                res = padded;
            }
        }

        return res;
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

// class RsaCipher
