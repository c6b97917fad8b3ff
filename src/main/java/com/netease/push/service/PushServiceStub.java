/*
 * Receiving side of IPushService: onTransact checks the interface token, dispatches each code to
 * start, stop, registerCallback or unregisterCallback, and writes an empty success reply.
 * asInterface gives callers either the local object or a PushServiceProxy around a remote binder.
 */
package com.netease.push.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PushServiceStub extends Binder implements IPushService {

    private static final String DESCRIPTOR = "com.netease.push.service.IPushService";

    /**
     * The codes are numbered start, stop, register, unregister, which differs from the interface's
     * declaration order, so senders must use these exact values.
     */
    private static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 0);
    private static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 1);
    private static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 2);
    private static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);

    public PushServiceStub() {
        // Attaching under the descriptor lets queryLocalInterface return this object to callers in
        // the same process.
        this.attachInterface(this, DESCRIPTOR);
    }

    public static IPushService asInterface(IBinder obj) {
        if (obj == null) return null;

        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        if (iin != null && iin instanceof IPushService)
            return (IPushService) iin;
        else
            return new PushServiceProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_start: {
                // enforceInterface throws SecurityException when the parcel's token differs from
                // this descriptor, which rejects mismatched clients before dispatch.
                data.enforceInterface(DESCRIPTOR);
                this.start();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_stop: {
                data.enforceInterface(DESCRIPTOR);
                this.stop();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_registerCallback: {
                data.enforceInterface(DESCRIPTOR);
                // For a remote client, the callback binder becomes a PushCallbackProxy whose
                // asBinder returns that binder, and RemoteCallbackList keys registrations by it.
                PushCallback push = PushCallbackStub.asInterface(data.readStrongBinder());
                this.registerCallback(push);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_unregisterCallback: {
                data.enforceInterface(DESCRIPTOR);
                // Because matching goes by the underlying binder, a fresh proxy built here still
                // removes the registration made earlier for the same client.
                PushCallback push = PushCallbackStub.asInterface(data.readStrongBinder());
                this.unregisterCallback(push);
                reply.writeNoException();
                return true;
            }
        }

        return super.onTransact(code, data, reply, flags);
    }

}
