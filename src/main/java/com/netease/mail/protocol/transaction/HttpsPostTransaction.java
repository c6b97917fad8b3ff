/*
 * Posts a login request over HTTPS and, when the answer is usable, stores the returned cookie in
 * PushPrefs. LoginHelper turns the stored url into the real address and builds the request body
 * from url and body, and MailApp parses the response into a string array whose first element is
 * the cookie. Cancellation is checked before each costly step. Any exception reports progress code
 * -1008, and the connection is disconnected in finally on every path.
 */
package com.netease.mail.protocol.transaction;

import android.util.Log;

import com.netease.transaction.CallbackTask;
import com.netease.transaction.TransactionEngine;
import com.netease.mail.app.LoginHelper;
import com.netease.mail.app.MailApp;
import com.netease.mail.app.PushPrefs;

import java.io.DataOutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

public final class HttpsPostTransaction extends CallbackTask {
    private String body;
    private String url;

    private HttpsPostTransaction(TransactionEngine transactionEngine) {
        super(transactionEngine, 1008);
    }

    public static HttpsPostTransaction create(TransactionEngine transactionEngine, String url, String body) {
        HttpsPostTransaction transaction = new HttpsPostTransaction(transactionEngine);
        transaction.url = url;
        transaction.body = body;
        return transaction;
    }

    @Override
    public final void execute() {
        HttpsURLConnection httpsURLConnection = null;
        try {
            URL url = new URL(LoginHelper.getLoginUrl(this.url));
            // This is a static setting, so it stops redirects for every HttpURLConnection created
            // afterwards in the process, not just this one.
            HttpsURLConnection.setFollowRedirects(false);
            httpsURLConnection = (HttpsURLConnection) url.openConnection();
            if (!isCancelled()) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                KeyManager[] keyManagers = new KeyManager[0];
                // The empty key manager array sends no client certificate, and null trust managers
                // leave the default trust store in charge.
                sslContext.init(keyManagers, null, new SecureRandom());
                httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setRequestMethod("POST");
                if (!isCancelled()) {
                    httpsURLConnection.connect();
                    DataOutputStream dataOutputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
                    dataOutputStream.writeBytes(LoginHelper.buildLoginBody(this.url, this.body));
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    // getResponseCode blocks until the server answers, and an I/O error here falls
                    // into the catch below.
                    Log.d(getClass().getName(), "responseCode: " + httpsURLConnection.getResponseCode());
                    if (!isCancelled()) {
                        String[] loginResponse = MailApp.getInstance().parseLoginResponse(httpsURLConnection);
                        if (!isCancelled()) {
                            // A null array or a null first element leaves the stored cookie
                            // untouched.
                            if (!(loginResponse == null || loginResponse[0] == null)) {
                                PushPrefs.getInstance().setCookie(loginResponse[0]);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // no answer: the listener is told
            reportProgress(-1008, -1, -1);
        } finally {
            if (httpsURLConnection != null) {
                httpsURLConnection.disconnect();
            }
        }
    }

    @Override
    public final void onAbort() {
    }
}
