package com.netease.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Hostname checks go entirely to the platform default verifier held in platformVerifier.
 */
public final class SystemHostnameVerifier
  implements HostnameVerifier
{
  // captured at construction so that installing this verifier as the default cannot make it call itself
  private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
  
  @Override
  public final boolean verify(String hostname, SSLSession session)
  {
    return this.platformVerifier.verify(hostname, session);
  }
}
