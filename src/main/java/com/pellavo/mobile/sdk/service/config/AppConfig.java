/*
 * Holds the shared default sleep interval that new BeaconDao records start with.
 */
package com.pellavo.mobile.sdk.service.config;

public class AppConfig {
    //30 minutes in seconds
    public static int defaultSleepSeconds = 1800;
}
