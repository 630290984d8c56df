/*
 * Callback that delivers a range as two long bounds, min and max.
 */
package com.pellavo.paythunderexpress.interfaces;

public interface RangeResultListener{
	
	void onResult(long min, long max);
}
