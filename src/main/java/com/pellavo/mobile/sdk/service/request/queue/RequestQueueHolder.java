/*
 * Keeps one process-wide Volley queue that runs over an OkHttp-based stack. init must run before
 * getQueue, which throws IllegalStateException until then.
 */
package com.pellavo.mobile.sdk.service.request.queue;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.pellavo.mobile.sdk.net.okhttp.OkHttpStack;
import com.pellavo.mobile.sdk.service.PellaVoService;

public class RequestQueueHolder {

    private static RequestQueue queue;

    public static void init(Context context) {
        // A second call replaces the queue and calls PellaVoService.init again.
        queue = Volley.newRequestQueue(context, new OkHttpStack());
        PellaVoService.init(context);
    }

    public static RequestQueue getQueue() {
        if (null == queue) {
            throw new IllegalStateException("RequestQueue not initialized");
        } else {
            return queue;
        }
    }
}
