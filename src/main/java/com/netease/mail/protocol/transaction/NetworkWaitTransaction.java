/*
 * Keeps trying to connect a LinkSocket, sleeping between failed attempts, and reports progress
 * code -1004 once the attempts run out.
 */
package com.netease.mail.protocol.transaction;

import com.netease.transaction.CallbackTask;
import com.netease.transaction.TransactionEngine;
import com.netease.mail.protocol.LinkSocket;
import com.netease.http.socket.AlarmScheduler;

public final class NetworkWaitTransaction extends CallbackTask {
    private LinkSocket connection;
    private int retryCount;
    private int waitCount;

    private NetworkWaitTransaction(TransactionEngine transactionEngine) {
        super(transactionEngine, 1006);
        this.retryCount = 0;
        this.waitCount = 0;
    }

    public static NetworkWaitTransaction create(TransactionEngine transactionEngine, LinkSocket linkSocket) {
        NetworkWaitTransaction transaction = new NetworkWaitTransaction(transactionEngine);
        transaction.connection = linkSocket;
        return transaction;
    }

    @Override
    public final void execute() {
        // Up to three connection attempts, waiting 120 x 5 seconds after each failed one
        while (!isCancelled() && this.retryCount < 3 && !this.connection.connect()) {
            this.retryCount++;
            while (!isCancelled() && this.waitCount < 120) {
                AlarmScheduler.sleep(5000L);
                this.waitCount++;
            }
            // Reset so that each failed attempt gets the full wait rather than whatever was left
            // of the previous one.
            this.waitCount = 0;
        }
        // connect is not called a fourth time, because the retryCount < 3 test short-circuits it.
        // Reaching 3 also covers a cancel during the last wait, which still reports -1004.
        if (this.retryCount == 3) {
            reportProgress(-1004, 0, 0);
        }
    }

    @Override
    public final void onAbort() {
    }
}
