/*
 * Client-side PushCallback that packs each call into a Parcel, sends it through the wrapped
 * IBinder, and rethrows any exception the remote side wrote into the reply.
 */
package com.netease.push.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class PushCallbackProxy implements PushCallback {

    private IBinder remote;

    PushCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final void onMessage(int event, int result, int mask, String message) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token and argument order must match what PushCallbackStub.onTransact reads, or
            // enforceInterface rejects the call or fields are misread.
            data.writeInterfaceToken("com.netease.push.service.IPushCallBack");
            data.writeInt(event);
            data.writeInt(result);
            data.writeInt(mask);
            data.writeString(message);
            // Code FIRST_CALL_TRANSACTION + 0 selects onMessage in the stub, and flags 0 make this
            // a blocking two-way call.
            this.remote.transact((IBinder.FIRST_CALL_TRANSACTION + 0), data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels come from a shared pool and are recycled even when transact or
            // readException throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void onNotify(int transactionId, int progress, int total, String message)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.netease.push.service.IPushCallBack");
            data.writeInt(transactionId);
            data.writeInt(progress);
            data.writeInt(total);
            data.writeString(message);
            this.remote.transact((IBinder.FIRST_CALL_TRANSACTION + 1), data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }

    }

}
