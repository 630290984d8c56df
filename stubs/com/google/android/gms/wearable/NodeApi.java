/* Stand-in for com.google.android.gms.wearable.NodeApi (Google Play services, not usable here):
 * the connected nodes are those a test put in Wearable.connectedNodes. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class NodeApi {

    public static class GetConnectedNodesResult implements Result {
        private final Status status;
        private final List<Node> nodes;

        GetConnectedNodesResult(Status status, List<Node> nodes) {
            this.status = status;
            this.nodes = nodes;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public List<Node> getNodes() {
            return nodes;
        }
    }

    NodeApi() {
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        if (!Wearable.isUsable(client)) {
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult(
                    new Status(Status.API_NOT_CONNECTED), new ArrayList<Node>()));
        }
        List<Node> nodes;
        synchronized (Wearable.connectedNodes) {
            nodes = new ArrayList<Node>(Wearable.connectedNodes);
        }
        return new PendingResult<GetConnectedNodesResult>(
                new GetConnectedNodesResult(Status.RESULT_SUCCESS, nodes));
    }
}
