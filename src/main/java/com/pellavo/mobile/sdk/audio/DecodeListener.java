/*
 * Callback that receives a DecodeEvent holding a decoded result.
 */
package com.pellavo.mobile.sdk.audio;

public interface DecodeListener {

    public void onDecoded(DecodeEvent event);
}
