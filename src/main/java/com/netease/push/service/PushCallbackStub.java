/*
 * Receiving side of PushCallback: a Binder whose onTransact unpacks incoming parcels and calls the
 * subclass's onMessage or onNotify. asInterface turns a raw IBinder into a PushCallback for the
 * caller. The transaction codes and descriptor are shared with PushCallbackProxy, which writes the
 * arguments in the same order these cases read them.
 */
package com.netease.push.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PushCallbackStub extends Binder implements PushCallback {

    private static final String DESCRIPTOR = "com.netease.push.service.IPushCallBack";

    private static final int TRANSACTION_onMessage = (IBinder.FIRST_CALL_TRANSACTION + 0);
    private static final int TRANSACTION_onNotify = (IBinder.FIRST_CALL_TRANSACTION + 1);

    public PushCallbackStub() {
        // Registering this object under the descriptor lets queryLocalInterface return it directly
        // to callers in the same process.
        this.attachInterface(this, DESCRIPTOR);
    }

    public static PushCallback asInterface(IBinder obj) {
        if (obj == null) return null;

        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        // A binder from the same process yields the local stub, so calls skip marshalling, while a
        // remote binder is wrapped in a PushCallbackProxy.
        if (iin != null && iin instanceof PushCallback)
            return (PushCallback) iin;
        else
            return new PushCallbackProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                // Answers the framework's descriptor query so callers can check which interface
                // this binder implements.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onMessage: {
                data.enforceInterface(DESCRIPTOR);
                int event = data.readInt();
                int result = data.readInt();
                int mask = data.readInt();
                String message = data.readString();
                this.onMessage(event, result, mask, message);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_onNotify: {
                data.enforceInterface(DESCRIPTOR);
                int transactionId = data.readInt();
                int progress = data.readInt();
                int total = data.readInt();
                String message = data.readString();
                this.onNotify(transactionId, progress, total, message);
                reply.writeNoException();
                return true;
            }
        }


        return super.onTransact(code, data, reply, flags);
    }

}
