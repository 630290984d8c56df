/* Stand-in for com.google.android.gms.wearable.PutDataRequest (Google Play services, not usable
 * here): a data item to put, with its path and DataMap. getDataMap() is a stand-in accessor so a
 * test can read what was put (the library keeps the map serialized instead). */
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String path;
    private final DataMap dataMap;
    private boolean urgent;

    PutDataRequest(String path, DataMap dataMap) {
        this.path = path;
        this.dataMap = dataMap;
    }

    public String getPath() {
        return path;
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest setUrgent() {
        urgent = true;
        return this;
    }

    public boolean isUrgent() {
        return urgent;
    }

    @Override
    public String toString() {
        return "PutDataRequest{path=" + path + ", urgent=" + urgent + ", data=" + dataMap + "}";
    }
}
