/*
 * Handles messages from a paired wearable by their path. /start asks UtilityService for a card
 * sync, while /loyalties, /banks and /transports each ask it for details under that same path. Any
 * other path goes to the base WearableListenerService handling.
 */
package com.pellavo.paythunderexpress.services;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.pellavo.paythunderexpress.util.AppUtils;

/**
 * Listener para wearables de android que permite establecer comunicación con
 * smartwatches androids.
 */
public class ListenerService extends WearableListenerService {
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.logMessage("****####", "ListenerService service STARTED ****");

    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        AppUtils.logMessage(null, "[MOBILE] onMessageReceived:" + messageEvent);

        // Paths are compared ignoring case, so "/START" or "/Banks" are handled the same as the
        // lowercase forms.
        if (messageEvent.getPath().equalsIgnoreCase("/start")) {
            AppUtils.logMessage(null, "[START_ACTIVITY]");
            UtilityService.requestCardsSync(this);

        } else if (messageEvent.getPath().equalsIgnoreCase("/loyalties")) {
            AppUtils.logMessage(null, "[LOYALTIES]");
            UtilityService.requestDetails(this, "/loyalties");

        } else if (messageEvent.getPath().equalsIgnoreCase("/banks")) {
            AppUtils.logMessage(null, "[BANKS]");

            UtilityService.requestDetails(this, "/banks");

        } else if (messageEvent.getPath().equalsIgnoreCase("/transports")) {
            AppUtils.logMessage(null, "[TRANSPORT]");
            UtilityService.requestDetails(this, "/transports");

        } else {
            // Unmatched paths fall through to the superclass rather than being dropped here.
            super.onMessageReceived(messageEvent);
        }
    }
}
