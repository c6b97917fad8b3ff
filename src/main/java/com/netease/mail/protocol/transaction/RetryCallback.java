/*
 * Alarm target for PushMailTransaction. When it fires it first clears the transaction's retryTask,
 * so a later release won't try to cancel a spent alarm, then sends a logout packet through the
 * transaction's deliver.
 */
package com.netease.mail.protocol.transaction;

import com.netease.mail.protocol.PacketFactory;
import com.netease.socket.AlarmListener;

final class RetryCallback implements AlarmListener {
    private PushMailTransaction transaction;

    RetryCallback(PushMailTransaction pushMailTransaction) {
        this.transaction = pushMailTransaction;
    }

    @Override
    public final void onAlarm() {
        this.transaction.retryTask = null;
        this.transaction.deliver(PacketFactory.getInstance().createLogout());
    }
}
