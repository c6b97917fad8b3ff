/*
 * Keeps its own copy of the given byte array, but getBytes returns that copy itself, so every
 * caller shares it.
 */
package com.netease.crypto;

public final class ByteData 
{

    private byte[] bytes;

    public ByteData(byte[] bytes)
    {
        this(bytes, bytes.length);
    }

    private ByteData(byte bytes[], int len)
    {
        this.bytes = new byte[len];
        System.arraycopy(bytes, 0, this.bytes, 0, len);
    }

    public final byte[] getBytes()
    {
        return bytes;
    }
}
