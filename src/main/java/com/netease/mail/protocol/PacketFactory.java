/*
 * Builds the binary request packets for the push protocol and reads fields back out of replies,
 * all through one shared instance returned by getInstance. Every builder goes through
 * createPacket, which writes a header holding a service number, a command number and the current
 * sequence value before the caller appends its body fields. The parse methods first pass the reply
 * to checkStatus, which treats result 200 as success and records any other result in lastStatus,
 * and only then read from the packet's buffer. extractBody is static and unwraps a packet carried
 * inside another packet's buffer.
 */
package com.netease.mail.protocol;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

public final class PacketFactory {
    private static PacketFactory instance;
    /**
     * Shared by all headers; getSequence only reads it, so each packet gets whatever value it
     * holds when the packet is created.
     */
    private static short sequence = 0;
    /**
     * Holds the most recent failure: -1 for a missing packet, or the header's non-200 result; a
     * 200 reply leaves it unchanged.
     */
    private int lastStatus = -1;

    private PacketFactory() {
    }

    /**
     * The header is written into the new packet here, so callers must append their body fields
     * only after this returns.
     */
    private Packet createPacket(short service, short command) {
        PacketHeader header = PacketHeader.create(service, command, getSequence());
        Packet packet = Packet.newPacket();
        packet.writeHeader(header);
        return packet;
    }

    /**
     * Synchronized so two threads calling this at once cannot each create their own instance.
     */
    public static synchronized PacketFactory getInstance() {
        if (instance == null) {
            instance = new PacketFactory();
        }
        return instance;
    }

    /**
     * Skips a leading string and int in the outer buffer, then copies every byte from the
     * resulting read position up to length and parses them as a new packet. For length 50 and
     * readPos 20 after the skips, 30 bytes from offset 20 are copied. Read and encoding failures
     * are printed and yield null, so callers must check for it.
     */
    public static Packet extractBody(Packet packet) {
        PacketBuffer packetBuffer = packet.buffer;
        try {
            packetBuffer.readString();
            packetBuffer.readInt();
            int sourcePos = packetBuffer.readPos;
            int bodySize = packetBuffer.length - packetBuffer.readPos;
            if (packetBuffer.length - sourcePos < bodySize) {
                throw new EOFException();
            }
            byte[] bytes = new byte[bodySize];
            System.arraycopy(packetBuffer.data, sourcePos, bytes, 0, bodySize);
            return Packet.parse(bytes);
        } catch (EOFException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 200 on success, the header's result on failure, or -1 when packet is null.
     */
    private int checkStatus(Packet packet) {
        if (packet == null) {
            this.lastStatus = -1;
            return -1;
        } else if (packet.getHeader().result == 200) {
            return 200;
        } else {
            this.lastStatus = packet.getHeader().result;
            return packet.getHeader().result;
        }
    }

    private synchronized short getSequence() {
        return sequence;
    }

    /**
     * The interval is the next int at the buffer's current read position, so this is read only
     * after checkStatus returns 200; -1 signals a missing or failed reply.
     */
    public final int parseLinkHeartBeatInterval(Packet packet) throws EOFException {
        if (checkStatus(packet) == 200) {
            return packet.buffer.readInt();
        }
        System.out.println("[parseLinkHeartBeatInterval] PacketRev error!");
        return -1;
    }

    public final Packet createLinkHeartBeat(int interval) {
        Packet packet = createPacket((short) 1, (short) 3);
        packet.writeInt(interval);
        return packet;
    }

    public final Packet createSession(String account) {
        Packet packet = createPacket((short) 1, (short) 1);
        packet.writeString(account);
        // A fixed byte block follows the account, and getBytes() encodes it with the platform's
        // default charset.
        packet.writeVarBytes("83c9b08dcd4f0821f0b1e38c4b5d95e762eb2ff8b98d7ffd68d0e337a2343988194da3313178b7fb261a2a66d5ea2f226868fbdf62a29d6f61bd9f1f3d77257af03b4c92ca0ca47a3b2503d37b146e9f8099bb6d14131b2da1ed9fa57974ac282050349138da5fc51beacfc8b891eb1d14fd3384c492427b250ef910f443ec2d".getBytes());
        return packet;
    }

    public final Packet createLoginRequest(String deviceId, String appVersion, String platform, String locale, String token) {
        Packet packet = createPacket((short) 2, (short) 2);
        TlvMap tlvMap = new TlvMap();
        tlvMap.putInt(1, 1);
        tlvMap.putString(2, deviceId);
        tlvMap.putString(3, appVersion);
        tlvMap.putString(4, platform);
        tlvMap.putInt(5, 1010);
        tlvMap.putString(6, locale);
        tlvMap.putString(7, token);
        // The body is the entry count, then one int key and its byte value per entry; the cast
        // below requires every stored value to be a byte[].
        packet.writeInt(tlvMap.entries.size());
        Enumeration keys = tlvMap.entries.keys();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            packet.writeInt(key.intValue());
            packet.writeVarBytes((byte[]) tlvMap.entries.get(key));
        }
        return packet;
    }

    public final Packet createLogout() {
        return createPacket((short) 1, (short) 4);
    }

    /**
     * A null hash yields null rather than a packet, so callers must check before delivering it.
     */
    public final Packet createAuthVerifyPass(String passwordHash) {
        if (passwordHash == null) {
            System.out.println("[getAuthVerifyPass] String::aPassMD5 should not be null!");
            return null;
        }
        Packet packet = createPacket((short) 2, (short) 1);
        packet.writeString(passwordHash);
        return packet;
    }

    public final Packet createGenPush() {
        return createPacket((short) 2, (short) 3);
    }

    /**
     * Returns the length-prefixed string from a 200 reply, or null for a missing or failed reply.
     */
    public final String parseGenPush(Packet packet) throws EOFException, UnsupportedEncodingException {
        if (checkStatus(packet) == 200) {
            return packet.buffer.readLengthPrefixedString();
        }
        System.out.println("[parseGenPush] Packet::rev error!");
        return null;
    }
}
