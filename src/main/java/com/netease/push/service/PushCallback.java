/*
 * Declares the binder callback through which the push service reports events, messages and
 * progress counts to a client.
 */
package com.netease.push.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface PushCallback extends IInterface {

    void onMessage(int event, int result, int mask, String message) throws RemoteException;

    void onNotify(int transactionId, int progress, int total, String message) throws RemoteException;

}
