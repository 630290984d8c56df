/*
 * Single callback receiving a selected int value from its source.
 */
package com.pellavo.paythunderexpress.interfaces;

public interface ValueSelectListener{
	
    void onValueSelected(int value);
}
