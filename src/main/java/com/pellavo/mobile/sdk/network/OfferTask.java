/*
 * Runs one offer request off the main thread and reports the result to a callback on the main
 * thread. doInBackground hands the stored request values to a Fetcher, which posts them as a form
 * to the offer endpoint and turns the reply or any failure into a BeaconResponse. onPostExecute
 * then chooses onSuccess or onError from its status and error code. All Fetchers share one static
 * HTTP client, made on first use.
 */
package com.pellavo.mobile.sdk.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.pellavo.mobile.sdk.callback.OfferCallback;
import com.pellavo.mobile.sdk.model.BeaconResponse;
import com.pellavo.mobile.sdk.model.RequestBuilder;
import com.pellavo.mobile.sdk.wul4ibeacon.Beacon;
import com.pellavo.mobile.sdk.wul4ibeacon.BeaconRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class OfferTask extends AsyncTask<Void, Void, Void> {
	protected static final String TAG = OfferTask.class.getName();

	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground has finished.
	 */
	private BeaconResponse response = null;
	private OfferCallback callback = null;
	private RequestBuilder requestParams = null;
	private Beacon beacon = null;
	private Context context=null;

	public OfferTask(RequestBuilder params, Beacon beacon, Context context, OfferCallback callback) {
		this.callback = callback;
		this.requestParams = params;
		this.beacon = beacon;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... args) {
		return fetchOffer(args);
	}

	@Override
	protected void onPostExecute(Void result) {
		deliverResult(result);
	}

	protected Void fetchOffer(Void... args) {
		Fetcher fetcher = new Fetcher();
		this.response = fetcher.fetch(this.requestParams, this.context);
		return null;
	}

	/**
	 * Success needs both status 200 and error code 0; a 200 reply whose body failed to parse keeps
	 * error -1 and goes to onError.
	 */
	protected void deliverResult(Void result) {
		super.onPostExecute(result);
		if (response != null) {
			if (response.getStatusCode() == 200 && response.getErrorCode() == 0) {
				this.callback.onSuccess(response, beacon);
			} else {
				// After a network failure the status stays at its default 404, so for example a
				// dropped connection arrives as status 404 with error -5.
				this.callback.onError(response.getStatusCode(), response.errorCode, response.getMessage(), beacon);
			}
		} else {
			// A missing response is reported as status 900 with error -1.
			this.callback.onError(900, -1, "System Error!", beacon);
		}
	}
	
	private static class Fetcher {
		/**
		 * Shared by every Fetcher and task, so the timeout and context from the first request are
		 * the ones that stick.
		 */
		private static DefaultHttpClient httpClient = null;
		/**
		 * In milliseconds, and it limits only connecting.
		 */
		private final int timeoutMs = 30000;

		private Fetcher() {

		}

		public BeaconResponse fetch(RequestBuilder requestBuilder, Context context) {
			return request(requestBuilder, context);
		}

		private BeaconResponse request(RequestBuilder requestBuilder, Context context) {
			BeaconResponse beaconResponse = new BeaconResponse();
			try {
				// If the build failed and returned null, this check runs again on the next
				// request.
				if (httpClient == null) {
					httpClient = new HttpClientBuilder().build(this.timeoutMs, context);
				}
				
				// The endpoint base comes from the system property when it is set, with the
				// built-in address as the fallback.
				HttpPost httpPost = new HttpPost(System.getProperty("pellavo.offer.url", "https://offer.example") + "/index.php");
				ArrayList<BasicNameValuePair> requestData=toNameValuePairs(requestBuilder.buildParams());
				
				httpPost.setEntity(new UrlEncodedFormEntity(requestData));
				HttpResponse response = httpClient.execute(httpPost);
				
				if(response.getStatusLine().getStatusCode()==200){
					beaconResponse.setStatusCode(response.getStatusLine().getStatusCode());
					StringBuilder builder = new StringBuilder();
					InputStream stream = response.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

					String line;
					// Lines are joined without their line breaks, which leaves the JSON meaning
					// unchanged.
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
					Log.e("XXXXX builder", builder.toString());
					Gson gson = new Gson();
					BeaconRecord result = null;
					if (builder != null && builder.toString() != null) {
						try{
							// Gson returns null for an empty body without throwing, so an empty
							// 200 reply still sets error 0 and carries a null offer.
							result = gson.fromJson(builder.toString(),BeaconRecord.class);		
							beaconResponse.setErrorCode(0);
						}catch(Exception jse){
							Log.e(OfferTask.TAG, (jse != null && jse.getMessage() != null ? jse.getMessage() : "JsonSyntaxException") + "->" + builder.toString());
							// On a parse failure the raw body becomes the message, so the caller
							// can see what the server sent.
							beaconResponse.setErrorCode(-1);
							beaconResponse.setMessage(builder.toString());
						}
					} else {
						Log.e(OfferTask.TAG, "Error! No product received!!");
					}
					beaconResponse.setOffer(result);
				} 
				else {
					beaconResponse.setStatusCode(response.getStatusLine().getStatusCode());
					// The status line's reason phrase becomes the message, and the error code
					// stays at its default -1.
					beaconResponse.setMessage(response.getStatusLine().getReasonPhrase());
					if (response.getEntity() != null) {
						// Reading the body to its end frees the pooled connection so that later
						// requests can reuse it.
						response.getEntity().consumeContent();
					}
				}
			} catch (UnsupportedEncodingException e) {
				// Error codes tell failures apart: -2 for form encoding, -3 for a failed TLS
				// handshake, -5 for any other I/O error.
				beaconResponse.setErrorCode(-2);
				beaconResponse.setMessage(e.getMessage());
			} catch (SSLHandshakeException e) {
				beaconResponse.setErrorCode(-3);
				beaconResponse.setMessage(e.getMessage());
			} catch (IOException e) {
				beaconResponse.setErrorCode(-5);
				beaconResponse.setMessage(e.getMessage());
			}

			return beaconResponse;
		}
		
		/**
		 * The order of the pairs follows HashMap iteration, so the field order in the posted form
		 * is not fixed.
		 */
		private ArrayList<BasicNameValuePair> toNameValuePairs(Map<String, String> qparams){
			ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
	        for (final String key : qparams.keySet()){
	            nameValuePairs.add(new BasicNameValuePair(key, qparams.get(key)));
	        }
			return nameValuePairs;
		}
	}
}
