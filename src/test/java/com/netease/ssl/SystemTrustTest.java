package com.netease.ssl;

import static org.junit.Assert.*;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemTrustTest {
	@Test
	public void trustsWhatThePlatformTrusts() throws Exception {
		SystemTrustManager manager = new SystemTrustManager();
		// the run's platform trust store (javax.net.ssl.trustStore) holds the sign-in stand-in's certificate
		KeyStore run = KeyStore.getInstance(new File("target/truststore.p12"), "changeit".toCharArray());
		manager.checkServerTrusted(new X509Certificate[] {(X509Certificate) run.getCertificate("login")}, "RSA");
		// and not the JDK's own self-signed roots
		KeyStore jdk = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
		X509Certificate root = (X509Certificate) jdk.getCertificate(jdk.aliases().nextElement());
		assertThrows(CertificateException.class, () -> manager.checkServerTrusted(new X509Certificate[] {root}, "RSA"));

		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init((KeyStore) null);
		assertArrayEquals(((X509TrustManager) factory.getTrustManagers()[0]).getAcceptedIssuers(), manager.getAcceptedIssuers());
	}

	@Test
	public void hostnamesGetThePlatformVerifiersAnswer() {
		HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> host.equals("login.example"));
		try {
			SystemHostnameVerifier verifier = new SystemHostnameVerifier();
			assertTrue(verifier.verify("login.example", null));
			assertFalse(verifier.verify("relay.example", null));
		} finally {
			HttpsURLConnection.setDefaultHostnameVerifier(platform);
		}
	}
}
