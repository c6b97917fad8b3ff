/*
 * Carries push packets over one stream to the gateway on port 6003. connect must succeed first: it
 * opens the stream, makes this the engine's handler and starts a reader thread. After that,
 * outgoing packets are written under this object's lock and incoming ones are handed to the
 * engine. The volatile closed flag tells the reader whether an exception is a real error or only
 * the result of close.
 */
package com.netease.mail.protocol;

import com.netease.http.socket.HttpLog;
import com.netease.http.socket.PlainSocketConnection;
import com.netease.socket.StreamConnection;
import com.netease.transaction.NotifyTransaction;
import com.netease.transaction.ResponseHandler;
import com.netease.transaction.Transaction;
import com.netease.transaction.TransactionEngine;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The binary link to the push gateway. Once connected it is its engine's ResponseHandler, so the
 * packets that transactions deliver go out on it, each carrying its transaction's id as serial;
 * every packet read back goes to the engine in a NotifyTransaction keyed by its serial.
 */
public final class LinkSocket extends ResponseHandler implements Runnable {
    static final int PORT = 6003;
    private final String host;
    private ConnectionListener listener;
    private StreamConnection connection;
    private OutputStream out;
    /**
     * Starts true, so send refuses to write before connect; close sets it back.
     */
    private volatile boolean closed = true;

    public LinkSocket(String host, TransactionEngine engine) {
        super(engine);
        this.host = host;
    }

    public final void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the stream (a plain socket, or an HttpSocket when the APN names a proxy) and starts
     * reading it.
     */
    public final synchronized boolean connect() {
        StreamConnection stream = PlainSocketConnection.create();
        try {
            stream.connect(host, PORT);
            out = stream.getOutputStream();
        } catch (IOException e) {
            // On failure no handler or reader is installed.
            HttpLog.error("LinkSocket", "connect failed: " + e);
            stream.close();
            return false;
        }
        connection = stream;
        // Cleared before the reader starts, or its loop would exit at once.
        closed = false;
        engine.setHandler(this);
        if (engine instanceof PushManager) {
            ((PushManager) engine).link = this;
        }
        new Thread(this, "link reader").start();
        return true;
    }

    public final void send(Object packet, Transaction transaction) {
        Packet outgoing = (Packet) packet;
        // Stamped outside the lock; setSerial needs a header already written.
        outgoing.setSerial(transaction.getId());
        try {
            // One lock keeps two senders' bytes from interleaving and orders the closed check
            // against close.
            synchronized (this) {
                if (closed) {
                    throw new IOException("link closed");
                }
                out.write(outgoing.toBytes());
                out.flush();
            }
        } catch (IOException e) {
            HttpLog.error("LinkSocket", "send failed: " + e);
            // A failed write shuts the link and reports code 2.
            fail(2);
        }
    }

    @Override
    public final void onResponse(Object object, Transaction resp) {
        send(object, resp);
    }

    public final void run() {
        try {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            while (!closed) {
                // The length counts the whole packet, itself included: for 20, the next 16 bytes
                // land at offset 4, and bytes 0 to 3 stay zero for PacketHeader.read to skip.
                int length = in.readInt();
                byte[] bytes = new byte[length];
                in.readFully(bytes, 4, length - 4);
                Packet packet = Packet.parse(bytes);
                engine.submit(new NotifyTransaction(engine, new Short(packet.getHeader().serial), packet));
            }
        } catch (Exception e) {
            // After close, the stream's exception is expected and nothing is reported.
            if (!closed) {
                HttpLog.error("LinkSocket", "read ended: " + e);
                fail(e instanceof EOFException ? 0 : 2);
            }
        }
    }

    private void fail(int code) {
        close();
        if (listener != null) {
            listener.onConnectionError(code);
        }
    }

    public final void close() {
        StreamConnection stream;
        // Only the swap is locked and the stream is closed outside it; a second close finds null
        // and does nothing.
        synchronized (this) {
            closed = true;
            stream = connection;
            connection = null;
        }
        if (stream != null) {
            stream.close();
        }
    }
}
