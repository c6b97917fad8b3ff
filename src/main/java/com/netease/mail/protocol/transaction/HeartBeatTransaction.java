/*
 * Task with code 1002 that sends one heartbeat packet carrying the interval given to create, built
 * by the shared PacketFactory.
 */
package com.netease.mail.protocol.transaction;

import com.netease.transaction.CallbackTask;
import com.netease.transaction.TransactionEngine;
import com.netease.mail.protocol.PacketFactory;

public final class HeartBeatTransaction extends CallbackTask {
    /**
     * Written unchanged into the packet body as an int; PushMailTransaction passes seconds,
     * starting at 120.
     */
    private int interval;

    private HeartBeatTransaction(TransactionEngine transactionEngine) {
        super(transactionEngine, 1002);
    }

    public static HeartBeatTransaction create(TransactionEngine transactionEngine, int interval) {
        HeartBeatTransaction transaction = new HeartBeatTransaction(transactionEngine);
        transaction.interval = interval;
        return transaction;
    }

    @Override
    public final void execute() {
        deliver(PacketFactory.getInstance().createLinkHeartBeat(this.interval));
    }

    @Override
    public final void onAbort() {
    }
}
