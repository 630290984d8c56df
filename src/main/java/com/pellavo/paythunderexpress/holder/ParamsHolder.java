/*
 * Holds a width, a height and a parameter table. The table is static, so each new instance
 * replaces the table that getParams returns to every caller.
 */
package com.pellavo.paythunderexpress.holder;

import java.util.Hashtable;

public class ParamsHolder {

    private int width;

    private int height;

    private static Hashtable<String, Object> params;

    public ParamsHolder(int width, int height, Hashtable<String, Object> params){
        this.width = width;
        this.height = height;
        this.params = params;
    }

    public int getWidth(){
        return width;
    }
    public int getHeight(){
        return height;
    }
    public static Hashtable<String, Object> getParams(){
        return params;
    }

}
