/*
 * Relays transaction progress and events to every client callback registered with the owning
 * PushManagerService, walking its RemoteCallbackList once per notification.
 */
package com.netease.push.service;

import android.os.RemoteException;
import com.netease.transaction.TransactionListener;

final class CallbackBroadcaster implements TransactionListener {

    private PushManagerService service;

    CallbackBroadcaster(PushManagerService service) {
        this.service = service;
    }

    @Override
    public final void onProgress(int transactionId, int progress, int total) {
        // beginBroadcast takes a snapshot of the registered callbacks and must be paired with
        // finishBroadcast before another broadcast can begin.
        int count = service.callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            PushCallback callback = service.callbacks.getBroadcastItem(i);
            // A RemoteException from one client, such as a dead process, is ignored, so the
            // remaining callbacks still get the call.
            try {
                callback.onNotify(transactionId, progress, total, null);
            } catch (RemoteException e) {
            }
        }

        service.callbacks.finishBroadcast();
    }

    @Override
    public final void onEvent(int event, int result, int mask, Object arg) {
        int count = service.callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            PushCallback callback = service.callbacks.getBroadcastItem(i);
            try {
                callback.onMessage(event, result, mask, (String) arg);
            } catch (RemoteException e) {
            }
        }
        service.callbacks.finishBroadcast();
    }

}
