/*
 * Reads one X.509 certificate from a raw resource and makes it the only entry of a new, empty key
 * store. From that store it builds a TLS context whose trust managers accept only server chains
 * that validate against that certificate. Any failure along the way surfaces as one of the
 * declared checked exceptions.
 */
package com.jalrano.ordertrack.util;

import android.content.Context;

import com.jalrano.ordertrack.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSL context that trusts exactly the tracking server's certificate, which the app
 * ships as a raw resource.
 */
public class SSLManager
{
	public static SSLContext getSSLContext(Context context) throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException
	{
		Certificate certificate;
		try (InputStream in = context.getResources().openRawResource(R.raw.tracking_server))
		{
			certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with nulls initialises an empty store; without this, setCertificateEntry throws
		// KeyStoreException.
		keyStore.load(null, null);
		keyStore.setCertificateEntry("tracking_server", certificate);

		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);

		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered, and a null SecureRandom selects
		// the default source.
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
		return sslContext;
	}
}
