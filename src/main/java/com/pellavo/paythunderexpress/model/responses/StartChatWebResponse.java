package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to "viewChatWeb": the address of the user's chat page.
 */
public class StartChatWebResponse extends BaseResponse {
    private String url;

    public String getUrl() {
        return url;
    }
}
