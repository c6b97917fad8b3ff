/*
 * Implements IPushService by driving the PushManager singleton and by adding or removing entries
 * in the owning service's callback list.
 */
package com.netease.push.service;

import com.netease.mail.app.PushPrefs;
import com.netease.mail.protocol.PushManager;

final class PushServiceImpl extends PushServiceStub {

    private PushManagerService service;

    PushServiceImpl(PushManagerService service) {
        this.service = service;
    }

    @Override
    public final void start() {
        // The account and listener are set before checkAccount runs, so any events it triggers go
        // to CallbackBroadcaster.
        PushManager.getInstance().setAccount(PushPrefs.getInstance());
        PushManager.getInstance().setListener(new CallbackBroadcaster(service));
        PushManager.getInstance().checkAccount();
    }

    @Override
    public final void registerCallback(PushCallback pushCallback) {
        if (service.callbacks != null) service.callbacks.register(pushCallback);
    }

    @Override
    public final void stop() {
        // Stopping only logs out of PushManager, and registered callbacks stay in the list.
        PushManager.getInstance().logout();
    }

    @Override
    public final void unregisterCallback(PushCallback pushCallback) {
        if (service.callbacks != null) service.callbacks.unregister(pushCallback);
    }

}
