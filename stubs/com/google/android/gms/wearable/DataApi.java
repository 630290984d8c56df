/* Stand-in for com.google.android.gms.wearable.DataApi (Google Play services, not usable here):
 * putDataItem records the request in Wearable.dataItems when the client is connected. */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DataApi {

    public static class DataItemResult implements Result {
        private final Status status;

        DataItemResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    DataApi() {
    }

    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!Wearable.isUsable(client)) {
            return new PendingResult<DataItemResult>(new DataItemResult(new Status(Status.API_NOT_CONNECTED)));
        }
        Wearable.dataItems.add(request);
        return new PendingResult<DataItemResult>(new DataItemResult(Status.RESULT_SUCCESS));
    }
}
