/*
 * Describes one menu entry in a tree built from nodes of this same type. Each node has a label and
 * a detail, each as a default string and an _en string, plus a url, an img and an optional list of
 * child entries. The six constructors differ only in which of go_to, drawable_id, the toolbar pair
 * and submenus they accept. Fields a constructor does not take are set to -1, false or a new empty
 * list, except in the two go_to constructors, which never assign the toolbar pair. The submenu
 * accessors return and store the list object itself, so changes made through either side show in
 * the tree.
 */
package com.pellavo.paythunderexpress.model;

import java.util.ArrayList;

public class AdminURL {

    private String menu;
    private String menu_en;
    private String detail;
    private String detail_en;
    private String url;

    private String img;

    private int go_to;

    private int drawable_id;

    private boolean is_toolbar;
    private int toolbar_item_index;

    /**
     * Child entries. Constructors that take no list create an empty one, so this is non-null after
     * construction unless a caller passes or sets null.
     */
    private ArrayList<AdminURL> submenus;

    /**
     * Empty strings and -1 markers give every field a readable value until setters fill it in.
     */
    public AdminURL() {
        menu = "";
        menu_en = "";
        detail = "";
        detail_en = "";
        url = "";
        img = "";
        go_to = -1;
        drawable_id = -1;
        is_toolbar = false;
        toolbar_item_index = -1;
        submenus = new ArrayList<>();
    }

    public AdminURL(String menu, String menu_en, String detail, String detail_en, String url, String img) {
        this.menu = menu;
        this.menu_en = menu_en;
        this.detail = detail;
        this.detail_en = detail_en;
        this.url = url;
        this.img = img;
        go_to = -1;
        drawable_id = -1;
        is_toolbar = false;
        toolbar_item_index = -1;
        submenus = new ArrayList<>();
    }

    /**
     * go_to is taken as given. is_toolbar and toolbar_item_index are not assigned here, so they
     * keep Java's field defaults of false and 0, not the -1 index the other constructors set.
     */
    public AdminURL(String menu, String menu_en, String detail, String detail_en, String url, String img, int go_to) {
        this.menu = menu;
        this.menu_en = menu_en;
        this.detail = detail;
        this.detail_en = detail_en;
        this.url = url;
        this.img = img;
        this.go_to = go_to;
        drawable_id = -1;
        submenus = new ArrayList<>();
    }

    /**
     * Same as the go_to constructor with drawable_id added. The toolbar pair again keeps the field
     * defaults false and 0.
     */
    public AdminURL(String menu, String menu_en, String detail, String detail_en, String url, String img, int go_to, int drawable_id) {
        this.menu = menu;
        this.menu_en = menu_en;
        this.detail = detail;
        this.detail_en = detail_en;
        this.url = url;
        this.img = img;
        this.go_to = go_to;
        this.drawable_id = drawable_id;
        submenus = new ArrayList<>();
    }

    /**
     * The given list is stored as is, so later changes the caller makes to it show up in this
     * entry. Passing null leaves submenus null.
     */
    public AdminURL(String menu, String menu_en, String detail, String detail_en, String url, String img, ArrayList<AdminURL> submenus) {
        this.menu = menu;
        this.menu_en = menu_en;
        this.detail = detail;
        this.detail_en = detail_en;
        this.url = url;
        this.img = img;
        go_to = -1;
        drawable_id = -1;
        this.submenus = submenus;
    }

    /**
     * Toolbar variant: is_toolbar and toolbar_item_index come from the caller, while go_to and
     * drawable_id are fixed at -1.
     */
    public AdminURL(String menu, String menu_en, String detail, String detail_en, String url, String img, boolean is_toolbar, int toolbar_item_index, ArrayList<AdminURL> submenus) {
        this.menu = menu;
        this.menu_en = menu_en;
        this.detail = detail;
        this.detail_en = detail_en;
        this.url = url;
        this.img = img;
        go_to = -1;
        drawable_id = -1;
        this.is_toolbar = is_toolbar;
        this.toolbar_item_index = toolbar_item_index;
        this.submenus = submenus;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMenu_en() {
        return menu_en;
    }

    public void setMenu_en(String menu_en) {
        this.menu_en = menu_en;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetail_en() {
        return detail_en;
    }

    public void setDetail_en(String detail_en) {
        this.detail_en = detail_en;
    }

    public ArrayList<AdminURL> getSubmenus() {
        return submenus;
    }

    public void setSubmenus(ArrayList<AdminURL> submenus) {
        this.submenus = submenus;
    }

    public int getGo_to() {
        return go_to;
    }

    public void setGo_to(int go_to) {
        this.go_to = go_to;
    }

    public int getDrawable_id() {
        return drawable_id;
    }

    public void setDrawable_id(int drawable_id) {
        this.drawable_id = drawable_id;
    }

    public boolean isIs_toolbar() {
        return is_toolbar;
    }

    public void setIs_toolbar(boolean is_toolbar) {
        this.is_toolbar = is_toolbar;
    }

    public int getToolbar_item_index() {
        return toolbar_item_index;
    }

    public void setToolbar_item_index(int toolbar_item_index) {
        this.toolbar_item_index = toolbar_item_index;
    }
}
