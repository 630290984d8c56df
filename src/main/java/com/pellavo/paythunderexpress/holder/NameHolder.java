/*
 * Wraps one name string, readable through the public field or getter.
 */
package com.pellavo.paythunderexpress.holder;

public class NameHolder {

    public String name;

    public NameHolder(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
