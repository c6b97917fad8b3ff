/*
 * Delegates X.509 certificate checks to the platform's default trust manager, found once at
 * construction; when none can be obtained, client and server checks throw CertificateException and
 * no accepted issuers are reported.
 */
package com.netease.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SystemTrustManager
  implements X509TrustManager
{
  private X509TrustManager platformManager;
  
  public SystemTrustManager()
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore initializes the factory with the platform's default trust store.
      factory.init((KeyStore)null);
      // The first X509TrustManager returned is used; if none is present, platformManager stays
      // null.
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager)
        {
          this.platformManager = (X509TrustManager)manager;
          break;
        }
      }
    }
    catch (GeneralSecurityException securityException)
    {
      // without a platform trust manager every chain is rejected
      this.platformManager = null;
    }
  }
  
  /**
   * Shared guard for both check methods, so each fails with a CertificateException instead of a
   * NullPointerException when no delegate exists.
   */
  private X509TrustManager requirePlatformManager()
    throws CertificateException
  {
    if (this.platformManager == null) {
      throw new CertificateException("no platform trust manager available");
    }
    return this.platformManager;
  }
  
  @Override
  public final void checkClientTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    requirePlatformManager().checkClientTrusted(chain, authType);
  }
  
  @Override
  public final void checkServerTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    requirePlatformManager().checkServerTrusted(chain, authType);
  }
  
  @Override
  public final X509Certificate[] getAcceptedIssuers()
  {
    if (this.platformManager == null) {
      return new X509Certificate[0];
    }
    return this.platformManager.getAcceptedIssuers();
  }
}
