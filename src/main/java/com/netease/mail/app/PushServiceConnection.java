/*
 * Links MailApp to the push service. On connection it stores the service proxy in
 * MailApp.pushService, registers the app's message callback, and starts push. A disconnection
 * leaves pushService unchanged.
 */
package com.netease.mail.app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.netease.push.service.PushServiceStub;

final class PushServiceConnection implements ServiceConnection {

	PushServiceConnection(MailApp app) {
		this.app = app;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder service) {
		app.pushService = PushServiceStub.asInterface(service);
		try {
			app.pushService.registerCallback(app.pushCallback);
			app.pushService.start();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName componentname) {}
	
	private MailApp app;
}
