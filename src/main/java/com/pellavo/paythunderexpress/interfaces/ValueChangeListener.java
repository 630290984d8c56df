/*
 * Single callback receiving a changed int value from its source.
 */
package com.pellavo.paythunderexpress.interfaces;

public interface ValueChangeListener{
	
    void onValueChanged(int value);
}
