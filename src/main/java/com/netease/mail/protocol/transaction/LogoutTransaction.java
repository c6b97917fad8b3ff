/*
 * Task with code 1003 that sends a logout packet (service 1, command 4) built by the shared
 * PacketFactory; it has no fields and ignores abort.
 */
package com.netease.mail.protocol.transaction;

import com.netease.transaction.CallbackTask;
import com.netease.transaction.TransactionEngine;
import com.netease.mail.protocol.PacketFactory;

public final class LogoutTransaction extends CallbackTask {
    private LogoutTransaction(TransactionEngine transactionEngine) {
        super(transactionEngine, 1003);
    }

    public static LogoutTransaction create(TransactionEngine transactionEngine) {
        return new LogoutTransaction(transactionEngine);
    }

    @Override
    public final void execute() {
        deliver(PacketFactory.getInstance().createLogout());
    }

    @Override
    public final void onAbort() {
    }
}
