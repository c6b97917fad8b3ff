/*
 * Runs a three-step login as one response task with code 1001: phase 0 opens a session for the
 * account, phase 1 sends the password hash, and phase 2 sends the login request with device and
 * app details. execute picks the packet by phase, and checkResult judges each reply, advancing
 * phase after every 200 until the third step succeeds. A non-200 reply at any step ends the task
 * with progress code -1001.
 */
package com.netease.mail.protocol.transaction;

import com.netease.transaction.ResponseTask;
import com.netease.transaction.TransactionEngine;
import com.netease.mail.protocol.Packet;
import com.netease.mail.protocol.PacketFactory;
import com.netease.http.socket.HttpLog;

public final class LoginTransaction extends ResponseTask {
    private String account;
    private String appVersion;
    private String deviceId;
    private String locale;
    private String passwordHash;
    /**
     * Takes the values 0, 1 or 2; only checkResult moves it forward, and only after a 200 reply.
     */
    private int phase;
    private String platform;
    private String token;

    private LoginTransaction(TransactionEngine transactionEngine) {
        super(transactionEngine, 1001);
        this.phase = 0;
    }

    public static LoginTransaction create(TransactionEngine transactionEngine, String account, String passwordHash, String deviceId, String appVersion, String platform, String locale, String token) {
        LoginTransaction transaction = new LoginTransaction(transactionEngine);
        transaction.account = account;
        transaction.passwordHash = passwordHash;
        transaction.deviceId = deviceId;
        transaction.appVersion = appVersion;
        transaction.platform = platform;
        transaction.locale = locale;
        transaction.token = token;
        return transaction;
    }

    @Override
    public final short onFinish() {
        return 0;
    }

    /**
     * Any non-200 response logs the phase, reports -1001 and returns 0. A 200 at phase 2 reports
     * success and returns 0, and earlier phases advance and return 1.
     */
    @Override
    public final short checkResult(Object obj) {
        // obj must be a non-null Packet, or this line or the next throws.
        Packet packet = (Packet) obj;
        if (packet.getHeader().result != 200) {
            HttpLog.log("LoginTransaction", this.phase + " response fail");
            reportProgress(-1001, -1, -1);
            return 0;
        }
        System.out.println("onPhaseResponseSuccess " + this.phase);
        if (this.phase == 2) {
            HttpLog.log("LoginTransaction", "CODE_LOGIN_SUCCESS");
            reportSuccess();
            return 0;
        }
        this.phase++;
        return 1;
    }

    @Override
    public final void execute() {
        // Trace: after the phase 0 reply, checkResult sets phase to 1, so the next execute sends
        // the password hash; phases above 2 send nothing.
        switch (this.phase) {
            case 0:
                deliver(PacketFactory.getInstance().createSession(this.account));
                return;
            case 1:
                deliver(PacketFactory.getInstance().createAuthVerifyPass(this.passwordHash));
                return;
            case 2:
                deliver(PacketFactory.getInstance().createLoginRequest(this.deviceId, this.appVersion, this.platform, this.locale, this.token));
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAbort() {
    }
}
