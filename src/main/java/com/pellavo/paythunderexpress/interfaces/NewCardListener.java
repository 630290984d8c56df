/*
 * Callback receiving one RespHttpNewCard response object per call.
 */
package com.pellavo.paythunderexpress.interfaces;

import com.pellavo.paythunderexpress.model.RespHttpNewCard;

public interface NewCardListener{
	
	void onNewCardReceived(RespHttpNewCard response);
}
