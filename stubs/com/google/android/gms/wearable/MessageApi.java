/* Stand-in for com.google.android.gms.wearable.MessageApi (Google Play services, not usable here):
 * sendMessage records node, path and bytes in Wearable.sentMessages when the node is one of
 * Wearable.connectedNodes and the client is connected. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class MessageApi {
    /** WearableStatusCodes.TARGET_NODE_NOT_CONNECTED. */
    static final int TARGET_NODE_NOT_CONNECTED = 4000;
    /** Request id of a message that was not sent. */
    public static final int UNKNOWN_REQUEST_ID = -1;

    public static class SendMessageResult implements Result {
        private final Status status;
        private final int requestId;

        SendMessageResult(Status status, int requestId) {
            this.status = status;
            this.requestId = requestId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public int getRequestId() {
            return requestId;
        }
    }

    private int nextRequestId = 1;

    MessageApi() {
    }

    public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path,
            byte[] data) {
        Status status;
        int requestId = UNKNOWN_REQUEST_ID;
        if (!Wearable.isUsable(client)) {
            status = new Status(Status.API_NOT_CONNECTED);
        } else if (!Wearable.isConnectedNode(nodeId)) {
            status = new Status(TARGET_NODE_NOT_CONNECTED);
        } else {
            synchronized (this) {
                requestId = nextRequestId++;
            }
            Wearable.sentMessages.add(new Wearable.SentMessage(requestId, nodeId, path, data));
            status = Status.RESULT_SUCCESS;
        }
        return new PendingResult<SendMessageResult>(new SendMessageResult(status, requestId));
    }
}
