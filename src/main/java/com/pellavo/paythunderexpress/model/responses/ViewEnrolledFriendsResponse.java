package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to the enrolled friends request: the URL of the page that lists them.
 */
public class ViewEnrolledFriendsResponse extends BaseResponse {
    private String url;

    public String getUrl() {
        return url;
    }
}
