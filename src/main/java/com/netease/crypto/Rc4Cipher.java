/*
 * RC4 stream cipher. init runs key scheduling, which permutes a 256-byte state using the seed.
 * process then XORs each input byte with the next keystream byte. The state and the indices i and
 * j carry over between process calls, so consecutive calls continue one stream; init must be
 * called first and restarts the stream.
 */
package com.netease.crypto;

public final class Rc4Cipher {
    private byte[] state = null;
    private byte[] key = null;
    private int i = 0;
    private int j = 0;

    public final void init(ByteData seed) {
        if (!(seed instanceof ByteData)) {
            throw new IllegalArgumentException(
                    "invalid parameter passed to RC4 init - "
                    + seed.getClass().getName());
        }
        key = seed.getBytes(); //not clone needed.

        i = 0;
        j = 0;

        // The state array is allocated once and refilled on every init, so re-keying reuses it.
        if (state == null) {
            state = new byte[256];
        }

        for (int n = 0; n < 256; n++) {
            state[n] = (byte) n;
        }
        int swapIndex = 0;
        int keyIndex = 0;

        // The key is read cyclically because keyIndex wraps by modulo: a 5-byte key is read as
        // bytes 0 to 4, then 0 to 4 again. An empty key fails at key[0].
        for (int n = 0; n < 256; n++) {
            swapIndex = (swapIndex + (key[keyIndex] & 255) + state[n]) & 255;
            byte swap = state[n];
            state[n] = state[swapIndex];
            state[swapIndex] = swap;
            keyIndex++;
            keyIndex %= key.length;
        }
    }

    public final void process(byte[] in, int len, byte[] out) {
        if (len > in.length)
            throw rethrow(new Exception("input buffer too short"));
        if (len > out.length) {
            throw rethrow(new Exception("output buffer too short"));
        }
        for (int n = 0; n < len; n++) {
            this.i = (this.i + 1 & 0xff);
            j = (j + (state[this.i] & 0xff) & 0xff);

            byte swap = state[this.i];
            state[this.i] = state[j];
            state[j] = swap;
            byte keyByte = state[state[this.i] + state[j] & 0xff];
            // Encrypting and decrypting are the same step. Since in[n] is read before out[n] is
            // written, in and out may be the same array.
            out[n] = (byte) (in[n] ^ keyByte);
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
// class Rc4Cipher
