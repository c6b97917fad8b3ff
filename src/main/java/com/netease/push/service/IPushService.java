/*
 * Declares the binder interface a client uses to start or stop push handling and to add or remove
 * its PushCallback listeners.
 */
package com.netease.push.service;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPushService extends IInterface {

    void start() throws RemoteException;

    void registerCallback(PushCallback pushCallback) throws RemoteException;

    void stop() throws RemoteException;

    void unregisterCallback(PushCallback pushCallback) throws RemoteException;
}
