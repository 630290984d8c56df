/*
 * Callback contract delivering a new int index to the implementer.
 */
package com.pellavo.paythunderexpress.interfaces;

public interface IndexChangeListener{
	
	void onIndexChanged(int newIndex);
}
