/* Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics, not served
 * here): one instance per process; newTracker(xmlRes) reads the tracking id ("ga_trackingId")
 * from the tracker's XML configuration and returns a recording Tracker. */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private Context context;

    private GoogleAnalytics() {
    }

    /** One instance per process; it reads configurations through the latest application context. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(readTrackingId(configResId));
    }

    /** The text of <string name="ga_trackingId"> in the configuration, or null. */
    private String readTrackingId(int configResId) {
        XmlResourceParser parser = null;
        try {
            parser = context.getResources().getXml(configResId);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    String text = parser.nextText();
                    return text == null ? null : text.trim();
                }
                event = parser.next();
            }
        } catch (Exception e) {
            // A missing or unreadable configuration gives a tracker without a tracking id.
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
        return null;
    }
}
