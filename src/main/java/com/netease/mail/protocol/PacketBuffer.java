package com.netease.mail.protocol;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

/**
 * A packet's bytes, data[0, length), read big-endian from readPos on.
 */
public final class PacketBuffer {
    public byte[] data;
    public int length;
    public int readPos;

    PacketBuffer(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    private void need(int count) throws EOFException {
        if (length - readPos < count) {
            throw new EOFException();
        }
    }

    public short readShort() throws EOFException {
        need(2);
        short value = (short) (((data[readPos] & 0xff) << 8) | (data[readPos + 1] & 0xff));
        readPos += 2;
        return value;
    }

    public int readInt() throws EOFException {
        need(4);
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (data[readPos++] & 0xff);
        }
        return value;
    }

    private String readUtf8(int size) throws EOFException, UnsupportedEncodingException {
        need(size);
        String value = new String(data, readPos, size, "UTF-8");
        readPos += size;
        return value;
    }

    /**
     * A string as Packet.writeString puts it: a short byte count, then UTF-8.
     */
    public String readString() throws EOFException, UnsupportedEncodingException {
        return readUtf8(readShort() & 0xffff);
    }

    /**
     * A string as Packet.writeVarBytes puts it: an int byte count, then UTF-8.
     */
    public String readLengthPrefixedString() throws EOFException, UnsupportedEncodingException {
        return readUtf8(readInt());
    }
}
