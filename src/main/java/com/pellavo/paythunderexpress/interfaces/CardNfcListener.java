/*
 * Single callback receiving the clicked NFC card, passed as a String.
 */
package com.pellavo.paythunderexpress.interfaces;

public interface CardNfcListener{
	
	void onClickCardNFC(String cardNfc);
}
