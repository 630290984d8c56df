package com.pellavo.paythunderexpress.errorhandling;

import android.content.Context;

import com.pellavo.paythunderexpress.util.AppUtils;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

/**
 * Logs what went wrong in a call to the server and hands the error on to the call's failure
 * callback, where each screen tells the user.
 */
public class RetrofitErrorHandler implements ErrorHandler {
    private final Context context;

    public RetrofitErrorHandler(Context context) {
        this.context = context;
    }

    @Override
    public Throwable handleError(RetrofitError cause) {
        String detail = cause.getResponse() != null
                ? "HTTP " + cause.getResponse().getStatus() + " " + cause.getUrl()
                : cause.getKind() + " " + cause.getUrl();
        AppUtils.logMessage("RetrofitError", detail + ": " + cause.getMessage());
        return cause;
    }
}
