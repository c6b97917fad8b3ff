/*
 * Builds and parses push packets in one growable big-endian buffer. To send, writeHeader comes
 * first, then the payload writers; LinkSocket stamps the serial and calls toBytes, which fills in
 * the length. parse wraps received bytes and reads the header, leaving the payload to
 * PacketBuffer's readers.
 */
package com.netease.mail.protocol;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

/**
 * One message of the push link: a PacketHeader, then the payload written after it.
 */
public final class Packet {
    /**
     * length counts the bytes written so far; data may be longer.
     */
    public PacketBuffer buffer = new PacketBuffer(new byte[64], 0);
    private PacketHeader header;

    public static Packet newPacket() {
        return new Packet();
    }

    /**
     * Reads the header from bytes; the buffer is then left at the start of the payload.
     */
    public static Packet parse(byte[] bytes) throws EOFException {
        Packet packet = new Packet();
        packet.buffer = new PacketBuffer(bytes, bytes.length);
        packet.header = PacketHeader.read(packet.buffer);
        return packet;
    }

    public final PacketHeader getHeader() {
        return header;
    }

    private void put(int value, int size) {
        // Grows to double the array or to exactly what is needed, whichever is more: 60 of 64 used
        // plus 8 gives 128.
        if (buffer.length + size > buffer.data.length) {
            byte[] grown = new byte[Math.max(buffer.data.length * 2, buffer.length + size)];
            System.arraycopy(buffer.data, 0, grown, 0, buffer.length);
            buffer.data = grown;
        }
        // Most significant byte first: put(0x0102, 2) writes 0x01 then 0x02.
        for (int i = size - 1; i >= 0; i--) {
            buffer.data[buffer.length++] = (byte) (value >>> (8 * i));
        }
    }

    public final void writeHeader(PacketHeader header) {
        this.header = header;
        // Room for the total length, which toBytes fills in.
        put(0, 4);
        put(header.service, 2);
        put(header.command, 2);
        put(header.sequence, 2);
        put(header.serial, 2);
        put(header.result, 4);
    }

    public final void writeInt(int value) {
        put(value, 4);
    }

    private void putBytes(byte[] bytes) {
        for (byte b : bytes) {
            put(b, 1);
        }
    }

    public final void writeVarBytes(byte[] bytes) {
        put(bytes.length, 4);
        putBytes(bytes);
    }

    public final void writeString(String value) {
        try {
            byte[] bytes = value.getBytes("UTF-8");
            put(bytes.length, 2);
            putBytes(bytes);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public final void setSerial(short serial) {
        header.serial = serial;
        // Bytes 10 and 11 follow length (4), service, command and sequence (2 each).
        buffer.data[10] = (byte) (serial >>> 8);
        buffer.data[11] = (byte) serial;
    }

    /**
     * The bytes to send, with the total length filled in.
     */
    final byte[] toBytes() {
        byte[] bytes = new byte[buffer.length];
        System.arraycopy(buffer.data, 0, bytes, 0, buffer.length);
        // A 20-byte packet starts 0, 0, 0, 20.
        for (int i = 0; i < 4; i++) {
            bytes[i] = (byte) (buffer.length >>> (24 - 8 * i));
        }
        return bytes;
    }
}
