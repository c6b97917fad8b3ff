/*
 * Wraps the closing of a LinkSocket as a task with code 1007 that the transaction engine can run:
 * create stores the socket and execute closes it.
 */
package com.netease.mail.protocol.transaction;

import com.netease.transaction.CallbackTask;
import com.netease.transaction.TransactionEngine;
import com.netease.mail.protocol.LinkSocket;

public final class CloseConnectionTransaction extends CallbackTask {
    /**
     * Set only by create and dereferenced by execute, so create must be given a non-null socket.
     */
    private LinkSocket connection;

    private CloseConnectionTransaction(TransactionEngine transactionEngine) {
        super(transactionEngine, 1007);
    }

    public static CloseConnectionTransaction create(TransactionEngine transactionEngine, LinkSocket linkSocket) {
        CloseConnectionTransaction transaction = new CloseConnectionTransaction(transactionEngine);
        transaction.connection = linkSocket;
        return transaction;
    }

    @Override
    public final void execute() {
        this.connection.close();
    }

    @Override
    public final void onAbort() {
    }
}
