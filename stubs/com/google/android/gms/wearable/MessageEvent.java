/* Stand-in for com.google.android.gms.wearable.MessageEvent (Google Play services, not usable
 * here): a message from a wearable; a test builds one and hands it to the app's
 * WearableListenerService.onMessageReceived. */
package com.google.android.gms.wearable;

public class MessageEvent {
    private final String sourceNodeId;
    private final String path;
    private final byte[] data;

    public MessageEvent(String sourceNodeId, String path, byte[] data) {
        this.sourceNodeId = sourceNodeId;
        this.path = path;
        this.data = data;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getPath() {
        return path;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "MessageEvent{from=" + sourceNodeId + ", path=" + path
                + ", size=" + (data == null ? 0 : data.length) + "}";
    }
}
