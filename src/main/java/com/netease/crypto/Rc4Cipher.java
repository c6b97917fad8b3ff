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

        byte[] keyCp = key;
        key = keyCp;

        i = 0;
        j = 0;

        if (state == null) {
            state = new byte[256];
        }

        for (int i1 = 0; i1 < 256; i1++) {
            state[i1] = (byte) i1;
        }
        int i2 = 0;
        int i3 = 0;

        for (int i1 = 0; i1 < 256; i1++) {
            i2 = (i2 + (keyCp[i3] & 255) + state[i1]) & 255;
            byte byte1 = state[i1];
            state[i1] = state[i2];
            state[i2] = byte1;
            i3++;
            i3 %= keyCp.length;
        }
    }

    public final void process(byte[] in, int len, byte[] out) {
        if ((0 + len) > in.length)
            throw rethrow(new Exception("input buffer too short"));
        if ((0 + len) > out.length) {
            throw rethrow(new Exception("output buffer too short"));
        }
        for (int i1 = 0; i1 < len; i1++) {
            this.i = (this.i + 1 & 0xff);
            j = (j + (state[this.i] & 0xff) & 0xff);

            byte byte0 = state[this.i];
            state[this.i] = state[j];
            state[j] = byte0;
            byte byte1 = state[state[this.i] + state[j] & 0xff];
            out[i1 + 0] = (byte) (in[i1 + 0] ^ byte1);
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
// class Rc4Cipher
