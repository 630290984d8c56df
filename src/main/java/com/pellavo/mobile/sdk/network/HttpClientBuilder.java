/*
 * Builds an HTTP client that sends plain HTTP on port 80 and HTTPS on port 443 through
 * PinnedSocketFactory, with a thread-safe pool and the given connect timeout. On any key or TLS
 * setup failure it logs the error and returns the client already held, which is null for a new
 * builder.
 */
package com.pellavo.mobile.sdk.network;

import android.content.Context;
import android.util.Log;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientBuilder {
	/**
	 * Assigned only after all setup succeeds, so a failed build leaves it at its earlier value.
	 */
	private DefaultHttpClient client = null;

	@SuppressWarnings("deprecation")
	public DefaultHttpClient build(int timeout, Context context) {

		try {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			// The trust store passed is null; server checks are done by the pinned factory's own
			// trust manager.
			schemeRegistry.register(new Scheme("https", new PinnedSocketFactory(
					null, context), 443));

			HttpParams params = new BasicHttpParams();
			// The pool allows up to 50 connections in total and 50 per host.
			params.setParameter("http.conn-manager.max-total", 50);
			params.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(50));
			// Turning off expect-continue sends the POST body at once instead of waiting for a 100
			// reply first.
			params.setParameter("http.protocol.expect-continue", false);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, schemeRegistry);
			client = new DefaultHttpClient(ccm, params);
			// params is the same object the client was built with, so setting the timeout after
			// construction still takes effect.
			HttpConnectionParams.setConnectionTimeout(params, timeout);

		} catch (NoSuchAlgorithmException e) {
			Log.e("Exception", " " + e.getMessage());
		} catch (KeyManagementException e) {
			Log.e("Exception", " " + e.getMessage());
		} catch (KeyStoreException ke) {
			Log.e("Exception", " " + ke.getMessage());
		} catch (UnrecoverableKeyException ue) {
			Log.e("Exception", " " + ue.getMessage());
		}

		return client;
	}
}
