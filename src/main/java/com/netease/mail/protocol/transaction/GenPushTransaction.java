/*
 * Task with code 1005 whose execute asks the shared PacketFactory for a service 2, command 3
 * packet and hands it to deliver; it keeps no state and does nothing on abort.
 */
package com.netease.mail.protocol.transaction;

import com.netease.transaction.CallbackTask;
import com.netease.transaction.TransactionEngine;
import com.netease.mail.protocol.PacketFactory;

public final class GenPushTransaction extends CallbackTask {
    private GenPushTransaction(TransactionEngine transactionEngine) {
        super(transactionEngine, 1005);
    }

    public static GenPushTransaction create(TransactionEngine transactionEngine) {
        return new GenPushTransaction(transactionEngine);
    }

    @Override
    public final void execute() {
        deliver(PacketFactory.getInstance().createGenPush());
    }

    @Override
    public final void onAbort() {
    }
}
