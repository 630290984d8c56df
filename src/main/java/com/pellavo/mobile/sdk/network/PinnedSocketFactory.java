/*
 * Makes TLS sockets that accept a server only when every certificate it sends is in date and
 * signed by the key of the certificate bundled in the app's assets. The trust manager loads that
 * certificate again on each handshake, so the context must stay usable for as long as the factory
 * is in use. Sockets that pass the check still go through the parent's hostname check.
 */
package com.pellavo.mobile.sdk.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class PinnedSocketFactory extends SSLSocketFactory {
	/**
	 * Initialised before the constructor body runs, and then set up with only the custom trust
	 * manager.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	@SuppressWarnings("deprecation")
	public PinnedSocketFactory (KeyStore truststore, final Context context) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);
		X509TrustManager tm = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {

			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
				InputStream in = null;
				try {
					// Every certificate in the chain must be signed by the bundled certificate
					in = context.getAssets().open("certs/cert.pem");
					final CertificateFactory factory = CertificateFactory.getInstance("X.509");
					final X509Certificate ca =(X509Certificate) factory.generateCertificate(in);
					in.close();

					// The root is checked too, so every certificate in the chain, not just the
					// last one, must carry a signature from the bundled key.
					for(X509Certificate cert : chain) {
						cert.checkValidity();
						cert.verify(ca.getPublicKey());
					}

				} catch (Exception e) {
					Log.e("SSL error:", e.getMessage());
					throw new CertificateException(e);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						Log.e("SSL error:", e.getMessage());
					}
				}
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};

		// No key managers are given, so the client presents no certificate of its own.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {

		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(socket, host, port, autoClose);
		try {
			// A layered socket must have its hostname checked here; on a mismatch the socket is
			// closed before the error is thrown again, so it does not stay open.
			getHostnameVerifier().verify(host, sslSocket);
		} catch (IOException e) {
			try {
				sslSocket.close();
			} catch (IOException ignored) {
			}
			throw e;
		}
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// An unconnected socket from the same pinned context, for the client to connect later.
		return sslContext.getSocketFactory().createSocket();
	}
}
