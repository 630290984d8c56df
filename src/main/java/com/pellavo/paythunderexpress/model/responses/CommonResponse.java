package com.pellavo.paythunderexpress.model.responses;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.pellavo.paythunderexpress.R;

/**
 * Common fields available on all responses.
 */
public class CommonResponse {

    /**
     * Gson fills these from the JSON keys status_code and status_msg instead of from the field
     * names.
     */
    @SerializedName("status_code")
    protected int statusCode;

    @SerializedName("status_msg")
    protected String statusMessage;


    // GETTERS/SETTERS METHODS

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        // Holds either the server text or, after setStatusMessageFromStatusCode, the entry of
        // response_status_messages at index statusCode. For example, code 2 gives the third entry,
        // so reordering that array changes every mapping.
        return statusMessage;
    }

    /**
     * Taking into account the statusCode returned by the response, looks for it inside the statusMessages array, using this statusCode as the array index. This value is then set in the "statusMessage" property.
     */
    protected void setStatusMessageFromStatusCode( final Context context ){

        //Get the status code / description relationships from the application's resources.
        String[] statusMessages = context.getResources().getStringArray(R.array.response_status_messages);

        //If, and only if, the status code is below the array length, then we set it. Otherwise, it could be an unhandled status code or an error on the server side, in this case, we leave the property unchanged.
        if( statusCode < statusMessages.length )
            statusMessage = statusMessages[statusCode];

    }

}
