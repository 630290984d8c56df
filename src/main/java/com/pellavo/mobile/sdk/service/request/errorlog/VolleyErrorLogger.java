/*
 * Implements a Volley error listener that maps each failure class to a short fixed message and
 * writes it to the debug log, tagged with the class name.
 */
package com.pellavo.mobile.sdk.service.request.errorlog;

import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class VolleyErrorLogger implements Response.ErrorListener {

    private static final String TAG = VolleyErrorLogger.class.getName();

    @Override
    public void onErrorResponse(VolleyError error) {
        String errorMessage = null;

        // Order matters: NoConnectionError is a subclass of NetworkError, so it must be tested
        // first or it would get the generic network message.
        if (error instanceof TimeoutError) {
            errorMessage = "connection or socket timed out";
        } else if (error instanceof NoConnectionError) {
            errorMessage = "no connection could be established";
        } else if (error instanceof NetworkError) {
            errorMessage = "there was a network error";
        } else if (error instanceof ParseError) {
            errorMessage = "server's response could not be parsed";
        } else if (error instanceof ServerError) {
            errorMessage = "Server responded with an error response";
        } else {
            // Other errors fall back to their own message, which may be null; the check below then
            // logs "Unexpected error".
            errorMessage = error.getMessage();
        }
        if (errorMessage != null) Log.d(TAG, errorMessage);
        else Log.d(TAG, "Unexpected error");
    }
}
