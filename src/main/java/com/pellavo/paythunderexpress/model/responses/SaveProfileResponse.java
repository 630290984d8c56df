/*
 * Adds no state to BaseResponse, and the no-argument constructor does nothing itself.
 */
package com.pellavo.paythunderexpress.model.responses;

public class SaveProfileResponse extends BaseResponse {

    public SaveProfileResponse() {

    }
}
