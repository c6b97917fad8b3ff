package com.netease.mail.protocol;

import java.io.EOFException;

/**
 * The 16 bytes in front of every packet: total length (int), service, command, sequence and
 * serial (shorts), result (int). The serial carries the id of the transaction that an answer
 * belongs to.
 */
public final class PacketHeader {
    public short service;
    public short command;
    public short sequence;
    public short serial;
    public int result;

    public static PacketHeader create(short service, short command, short sequence) {
        PacketHeader header = new PacketHeader();
        header.service = service;
        header.command = command;
        header.sequence = sequence;
        return header;
    }

    static PacketHeader read(PacketBuffer buffer) throws EOFException {
        PacketHeader header = new PacketHeader();
        buffer.readInt();
        header.service = buffer.readShort();
        header.command = buffer.readShort();
        header.sequence = buffer.readShort();
        header.serial = buffer.readShort();
        header.result = buffer.readInt();
        return header;
    }
}
