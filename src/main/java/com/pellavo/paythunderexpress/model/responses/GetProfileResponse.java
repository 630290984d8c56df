package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to a profile request: the profile as an encrypted string.
 */
public class GetProfileResponse extends BaseResponse {
    private String profile;

    public String getProfile() {
        return profile;
    }
}
