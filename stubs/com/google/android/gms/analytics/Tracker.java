/* Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics, not served here): keeps
 * its parameters ("&tid" tracking id, "&cd" screen name, "&dt" title, "&ate" advertising id
 * collection) and, instead of sending, records every hit as the merged parameter map: in this
 * tracker's getHits() and in the static ALL_HITS list, both readable by tests. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    /** Every hit sent by any tracker, in order. */
    public static final List<Map<String, String>> ALL_HITS =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Map<String, String> params = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        if (trackingId != null) {
            params.put("&tid", trackingId);
        }
    }

    public synchronized void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public synchronized String get(String key) {
        return params.get(key);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setTitle(String title) {
        set("&dt", title);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&ate", enabled ? "1" : "0");
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged;
        synchronized (this) {
            merged = new HashMap<String, String>(params);
            if (hit != null) {
                merged.putAll(hit);
            }
            hits.add(merged);
        }
        ALL_HITS.add(merged);
    }

    /** Stand-in accessor: the hits this tracker was sent, in order. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
