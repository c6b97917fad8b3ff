/*
 * Android service that hands each binding client a new PushServiceImpl and holds the callback list
 * those binders and CallbackBroadcaster share.
 */
package com.netease.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;

public class PushManagerService extends Service {

    RemoteCallbackList<PushCallback> callbacks = new RemoteCallbackList<PushCallback>();

    @Override
    public IBinder onBind(Intent intent) {
        return new PushServiceImpl(this);
    }

}
