package com.netease.mail.protocol;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Tagged values of a login request, each kept as the bytes that go on the wire.
 */
public final class TlvMap {
    public Hashtable entries = new Hashtable();

    public final void putInt(int tag, int value) {
        entries.put(new Integer(tag), new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }

    public final void putString(int tag, String value) {
        try {
            entries.put(new Integer(tag), value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
