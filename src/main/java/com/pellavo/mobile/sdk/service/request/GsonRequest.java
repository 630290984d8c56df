/*
 * Sends a Volley POST and turns the response body into an instance of responseClass with Gson. The
 * result goes to the success listener, or a ParseError goes to the error listener. The Gson
 * instance handles only fields marked @Expose that are not final, transient or static, which fits
 * the model classes' annotations. Caller-supplied headers replace Volley's default headers when
 * present.
 */
package com.pellavo.mobile.sdk.service.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Modifier;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {

    private final Class<T> responseClass;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;
    private Gson gson;

    public GsonRequest(String url, Class<T> responseClass, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        gson = createGson();

        this.responseClass = responseClass;
        this.headers = headers;
        this.listener = listener;
    }

    private Gson createGson()
    {
        GsonBuilder builder = new GsonBuilder();
        // Replaces Gson's default exclusion of transient and static fields with this list, which
        // also drops final fields.
        builder.excludeFieldsWithModifiers(new int[] { Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC });
        builder.excludeFieldsWithoutExposeAnnotation();
        gson = builder.create();
        return gson;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> retorno;
        try {
            // Decodes the body with the charset named in the Content-Type header, falling back to
            // Volley's default when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Cache metadata is derived from the response headers so Volley can cache the parsed
            // result.
            retorno = Response.success(gson.fromJson(json, responseClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (SecurityException e) {
            // Each caught failure becomes a ParseError, which VolleyErrorLogger reports as an
            // unparsable response.
            retorno = Response.error(new ParseError(e));
        } catch (UnsupportedEncodingException e) {
            retorno = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e){
            retorno = Response.error(new ParseError(e));
        }

        return retorno;
    }
}
