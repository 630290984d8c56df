/*
 * Builds a pooled HTTP client with pinned HTTPS on port 443 and plain HTTP on port 80, but only
 * when the caller passes null; a client that is passed in is returned unchanged, and the timeout
 * is then ignored. Unlike HttpClientBuilder, setup failures are thrown to the caller rather than
 * logged.
 */
package com.pellavo.mobile.sdk.network;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {
	@SuppressWarnings("unused")
	public static final String TAG = HttpClientFactory.class.getName();

	/**
	 * Static and overwritten by every call, so the last context passed is the one stored here.
	 */
	private static Context context = null;

	@SuppressWarnings("deprecation")
	public static DefaultHttpClient createClient(DefaultHttpClient httpClient,
			int timeout, Context ctx) throws KeyStoreException,
			NoSuchAlgorithmException, KeyManagementException,
			UnrecoverableKeyException, CertificateException, IOException {
		context = ctx;
		if (null == httpClient) {

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			// An empty key store loaded from a null stream, handed to the pinned factory as its
			// trust store.
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);

			SSLSocketFactory sf = new PinnedSocketFactory(trusted, context);

			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", new PinnedSocketFactory(
					trusted, context), 443));

			HttpParams params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 50);
			params.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(50));
			params.setParameter("http.protocol.expect-continue", false);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			// The thread-safe manager lets one client serve requests from several threads at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			httpClient = new DefaultHttpClient(ccm, params);

			// The timeout limits only connecting, not reading, and reaches the client because
			// params is shared with it.
			HttpConnectionParams.setConnectionTimeout(params, timeout);
		}
		return httpClient;
	}
}
