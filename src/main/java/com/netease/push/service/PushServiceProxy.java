/*
 * Turns each IPushService call into one synchronous binder transaction with a fixed code:
 * FIRST_CALL_TRANSACTION plus 0 to 3 for start, stop, register and unregister. The stub must use
 * the same codes and interface token.
 */
package com.netease.push.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client side of IPushService for a binder in another process; writes what PushServiceStub
 * reads.
 */
final class PushServiceProxy implements IPushService {

    private IBinder remote;

    PushServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    private void call(int code, PushCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.netease.push.service.IPushService");
            // start and stop send only the token; a null callback also sends no binder.
            if (callback != null) {
                data.writeStrongBinder(callback.asBinder());
            }
            this.remote.transact(code, data, reply, 0);
            // Rethrows here an exception the remote side wrote into the reply.
            reply.readException();
        } finally {
            // Both parcels go back to the pool even when transact throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final void start() throws RemoteException {
        call(IBinder.FIRST_CALL_TRANSACTION + 0, null);
    }

    @Override
    public final void stop() throws RemoteException {
        call(IBinder.FIRST_CALL_TRANSACTION + 1, null);
    }

    @Override
    public final void registerCallback(PushCallback pushCallback) throws RemoteException {
        call(IBinder.FIRST_CALL_TRANSACTION + 2, pushCallback);
    }

    @Override
    public final void unregisterCallback(PushCallback pushCallback) throws RemoteException {
        call(IBinder.FIRST_CALL_TRANSACTION + 3, pushCallback);
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }
}
