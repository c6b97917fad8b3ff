package com.netease.push.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface PushCallback extends IInterface {

    /**
     * Arguments go on the wire in this order, and the stub reads them in the same order.
     */
    void onMessage(int i, int i1, int i2, String str) throws RemoteException;

    void onNotify(int i, int i1, int i2, String str) throws RemoteException;

}
