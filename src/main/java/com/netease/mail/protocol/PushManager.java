/*
 * Runs push transactions as one process-wide engine. setAccount must come first, since getUsername
 * and getPassword read that account. LinkSocket.connect sets link, which logout uses to queue
 * closing the stream. Incoming packets of service 3 go to the listener as events, and any other
 * service goes back to the base engine.
 */
package com.netease.mail.protocol;

import com.netease.http.socket.HttpLog;
import com.netease.mail.app.PushPrefs;
import com.netease.mail.protocol.transaction.CloseConnectionTransaction;
import com.netease.mail.protocol.transaction.LogoutTransaction;
import com.netease.mail.protocol.transaction.PushMailTransaction;
import com.netease.transaction.TransactionEngine;
import com.netease.transaction.TransactionListener;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * The push engine: runs the push transactions for the signed-in account and hands mail that the
 * gateway pushes (service 3) to its listener.
 */
public final class PushManager extends TransactionEngine {
    private static PushManager instance;
    private PushPrefs account;
    private TransactionListener listener;
    /**
     * Package-private so LinkSocket can set it; null until a link has connected.
     */
    LinkSocket link;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public final void setAccount(PushPrefs account) {
        this.account = account;
    }

    public final void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    /**
     * Drops what runs now and opens the link for the account anew.
     */
    public final void checkAccount() {
        // Cancelling first keeps transactions of an earlier account from running beside the new
        // one.
        cancelAll();
        submit(PushMailTransaction.create(this));
    }

    public final void logout() {
        submit(LogoutTransaction.create(this));
        // Without a link only the logout transaction is queued.
        if (link != null) {
            submit(CloseConnectionTransaction.create(this, link));
        }
    }

    public final String getUsername() {
        return account.getUserName();
    }

    /**
     * The password's MD5, in lower-case hex.
     */
    public final String getPassword() {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(account.getPassword().getBytes("UTF-8"))) {
                // OR-ing in 0x100 forces three hex digits and substring drops the leading 1: byte
                // 0x0a gives 10a, then 0a.
                hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a missing account or password, gives null.
            return null;
        }
    }

    @Override
    public final void dispatchResponse(Short id, Object object) {
        Packet packet = (Packet) object;
        if (packet.getHeader().service != 3) {
            super.dispatchResponse(id, object);
        } else if (listener != null) {
            try {
                // The command becomes the event id, the result the first extra, and the payload's
                // int-prefixed string the object.
                listener.onEvent(packet.getHeader().command, packet.getHeader().result, 0, packet.buffer.readLengthPrefixedString());
            } catch (IOException e) {
                HttpLog.error("PushManager", "bad push message: " + e);
            }
        }
    }
}
