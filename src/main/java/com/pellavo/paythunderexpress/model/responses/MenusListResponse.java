/*
 * Adds to BaseResponse the menus value as one raw string, null until set.
 */
package com.pellavo.paythunderexpress.model.responses;

/**
 * Lista de menus
 * @see BaseResponse
 */
public class MenusListResponse extends BaseResponse {
    private String menus = null;

    public String getMenus() {
        return menus;
    }

    public void setMenus(String menus) {
        this.menus = menus;
    }
}
