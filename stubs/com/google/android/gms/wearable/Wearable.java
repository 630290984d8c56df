/* Stand-in for com.google.android.gms.wearable.Wearable (Google Play services, not usable here: no
 * Play services app and no watch on the host). The APIs record what the app sends so that a test
 * can read it back: sentMessages (node, path, bytes) and dataItems (requests put); the watches
 * "connected" are those a test puts in connectedNodes. reset() clears all three. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Wearable {
    public static final Api API = new Api("Wearable.API");
    public static final DataApi DataApi = new DataApi();
    public static final MessageApi MessageApi = new MessageApi();
    public static final NodeApi NodeApi = new NodeApi();

    /** Nodes the stand-in reports as connected; set by a test. */
    public static final List<Node> connectedNodes = Collections.synchronizedList(new ArrayList<Node>());
    /** Messages sent through MessageApi, in order. */
    public static final List<SentMessage> sentMessages =
            Collections.synchronizedList(new ArrayList<SentMessage>());
    /** Data items put through DataApi, in order. */
    public static final List<PutDataRequest> dataItems =
            Collections.synchronizedList(new ArrayList<PutDataRequest>());

    /** A message the app sent to a node. */
    public static final class SentMessage {
        public final int requestId;
        public final String nodeId;
        public final String path;
        public final byte[] data;

        SentMessage(int requestId, String nodeId, String path, byte[] data) {
            this.requestId = requestId;
            this.nodeId = nodeId;
            this.path = path;
            this.data = data == null ? null : data.clone();
        }

        @Override
        public String toString() {
            return "SentMessage{node=" + nodeId + ", path=" + path
                    + ", size=" + (data == null ? 0 : data.length) + "}";
        }
    }

    private Wearable() {
    }

    public static void reset() {
        connectedNodes.clear();
        sentMessages.clear();
        dataItems.clear();
    }

    static boolean isUsable(GoogleApiClient client) {
        if (client == null) {
            throw new NullPointerException("GoogleApiClient must not be null");
        }
        if (!client.hasApi(API)) {
            throw new IllegalArgumentException("GoogleApiClient is not configured to use the Wearable.API Api.");
        }
        return client.isConnected();
    }

    static boolean isConnectedNode(String nodeId) {
        synchronized (connectedNodes) {
            for (Node node : connectedNodes) {
                if (node.getId() != null && node.getId().equals(nodeId)) {
                    return true;
                }
            }
        }
        return false;
    }
}
