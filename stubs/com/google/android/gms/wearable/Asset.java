/* Stand-in for com.google.android.gms.wearable.Asset (Google Play services, not usable here): a
 * blob of bytes sent to the wearable with a data item. getData() is public, as in the older
 * library the app was written for (gaps.md (e)). */
package com.google.android.gms.wearable;

import android.net.Uri;

public class Asset {
    private final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        if (assetData == null) {
            throw new NullPointerException("Asset data cannot be null");
        }
        return new Asset(assetData.clone());
    }

    public byte[] getData() {
        return data;
    }

    /** Assets made from bytes have no URI. */
    public Uri getUri() {
        return null;
    }

    @Override
    public String toString() {
        return "Asset[@" + Integer.toHexString(hashCode()) + ", size=" + data.length + "]";
    }
}
