/*
 * Keeps a push session alive on its own LinkSocket: it opens a session, verifies the password,
 * then cycles through timed heartbeats. execute creates and connects the socket on first run and
 * sends the packet for the current phase; from phase 2 on it only arms a RetryCallback alarm for
 * heartBeatInterval seconds. checkResult advances phase and, from phase 2, submits a
 * HeartBeatTransaction to the PushManager. releaseResources cancels the alarm and closes the
 * socket, and runs on finish, cancel, abort and connection error codes 0 to 2.
 */
package com.netease.mail.protocol.transaction;

import com.netease.transaction.CallbackTask;
import com.netease.transaction.ResponseTask;
import com.netease.transaction.TransactionEngine;
import com.netease.mail.protocol.ConnectionListener;
import com.netease.mail.protocol.LinkSocket;
import com.netease.mail.protocol.Packet;
import com.netease.mail.protocol.PacketFactory;
import com.netease.mail.protocol.PushManager;
import com.netease.socket.AlarmListener;
import com.netease.http.socket.AlarmScheduler;

public final class PushMailTransaction extends ResponseTask implements ConnectionListener {
    private int phase;
    private PushManager account;
    private int heartBeatInterval;
    private LinkSocket connection;
    /**
     * Package-private so RetryCallback can clear it when the alarm fires; it is non-null only
     * while an alarm is scheduled.
     */
    AlarmListener retryTask;

    private PushMailTransaction(TransactionEngine transactionEngine, PushManager pushManager) {
        super(transactionEngine, 1004);
        this.account = pushManager;
        this.heartBeatInterval = 120;
    }

    public static CallbackTask create(PushManager pushManager) {
        // The PushManager is passed twice: once as the engine the task runs on, and once as the
        // source of username, password and heartbeat submission.
        return new PushMailTransaction(pushManager, pushManager);
    }

    /**
     * Nulling both fields makes repeated calls harmless. cancel, onAbort, onFinish and
     * connection errors may all arrive here.
     */
    private void releaseResources() {
        if (this.retryTask != null) {
            AlarmScheduler.getInstance().cancel(this.retryTask);
            this.retryTask = null;
        }
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    @Override
    public final short onFinish() {
        releaseResources();
        return 0;
    }

    @Override
    public final void onConnectionError(int code) {
        switch (code) {
            case 0:
            case 1:
            case 2:
                releaseResources();
                return;
            default:
                return;
        }
    }

    @Override
    protected final void deliver(Object obj) {
        // Once the socket has been released, packets are dropped silently instead of sent.
        if (this.connection != null) {
            this.connection.send(obj, this);
        }
    }

    @Override
    public final short checkResult(Object obj) {
        switch (this.phase) {
            case 0:
            case 1:
                this.phase++;
                return 1;
            default:
                PushManager pushManager = this.account;
                // Trace: the rounds at 120, 240, 480 and 960 each submit a heartbeat, and after
                // the 960 one the task releases its resources and returns 0.
                pushManager.submit(HeartBeatTransaction.create(pushManager, this.heartBeatInterval));
                // The heartbeat interval doubles after each round until it reaches 960 seconds
                if (this.heartBeatInterval >= 960) {
                    releaseResources();
                    return 0;
                }
                this.heartBeatInterval <<= 1;
                this.phase++;
                return 1;
        }
    }

    @Override
    public final void execute() {
        if (this.connection == null) {
            this.connection = new LinkSocket("gateway.example", getEngine());
            this.connection.setListener(this);
            this.connection.connect();
        }
        switch (this.phase) {
            case 0:
                Packet sessionPacket = PacketFactory.getInstance().createSession(this.account.getUsername());
                // Only the session packet is given serial 0; later packets keep whatever
                // createPacket set.
                sessionPacket.setSerial((short) 0);
                deliver(sessionPacket);
                return;
            case 1:
                deliver(PacketFactory.getInstance().createAuthVerifyPass(this.account.getPassword()));
                return;
            default:
                this.retryTask = new RetryCallback(this);
                // Converts seconds to milliseconds, so an interval of 120 schedules the alarm
                // 120000 ahead.
                AlarmScheduler.getInstance().schedule(this.retryTask, this.heartBeatInterval * 1000);
                return;
        }
    }

    @Override
    public final void cancel() {
        releaseResources();
        super.cancel();
    }

    @Override
    public final void onAbort() {
        releaseResources();
    }
}
