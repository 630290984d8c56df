package com.pellavo.mobile.sdk.http;

import android.content.Context;
import android.util.Log;

import com.pellavo.mobile.sdk.network.HttpClientBuilder;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Form posts through the SDK's HTTP client (the one OfferTask uses: plain http, pinned https).
 */
public class HttpUtils {
    private static final String TAG = HttpUtils.class.getName();
    private static final int TIMEOUT_MS = 30000;
    private static DefaultHttpClient httpClient = null;

    /**
     * Posts the pairs form-encoded (UTF-8) to url and returns the body of a 200 answer. Any other
     * status, or a failure, gives an empty string.
     */
    public static String post(String url, List<NameValuePair> params, Context context) {
        String body = "";
        try {
            synchronized (HttpUtils.class) {
                if (httpClient == null) {
                    httpClient = new HttpClientBuilder().build(TIMEOUT_MS, context);
                }
            }
            HttpPost httpPost = new HttpPost(url);
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            int status = response.getStatusLine().getStatusCode();
            String text = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
            if (status == 200) {
                body = text;
            } else {
                Log.e(TAG, "HTTP " + status + " " + response.getStatusLine().getReasonPhrase());
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "IOException");
        } catch (RuntimeException e) {
            // A bad URL or a client that could not be built.
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return body;
    }
}
