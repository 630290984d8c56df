/*
 * Stores one sighted beacon in Realm, identified by uuid, major and minor, together with when it
 * was last met and how long to sleep afterwards. RealmQueries.findBeacons looks records up by that
 * triple, and updateBeaconSleep rewrites the timestamp and sleep of a single match.
 */
package com.pellavo.mobile.sdk.service.database.products;

import com.pellavo.mobile.sdk.service.config.AppConfig;
import com.pellavo.mobile.sdk.wul4ibeacon.Beacon;

import io.realm.RealmObject;

public class BeaconDao extends RealmObject {

    /**
     * Starts at AppConfig.defaultSleepSeconds (1800) for records made through the no-argument
     * constructor, which Realm needs; the Beacon constructor replaces it with 300.
     */
    private int sleepSeconds = AppConfig.defaultSleepSeconds;

    private String uuid;

    private int major;

    private int minor;

    private int proximity;

    private long meetingTimeStamp;

    public BeaconDao() {}

    public BeaconDao(Beacon beacon) {
        this.uuid = beacon.getUuid();
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        this.minor = beacon.getMinor();
        this.proximity = beacon.getProximity();
        // Wall-clock milliseconds at construction, the same unit that updateBeaconSleep writes.
        this.meetingTimeStamp = System.currentTimeMillis();
        this.sleepSeconds = 300;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getProximity() {
        return proximity;
    }

    public void setProximity(int proximity) {
        this.proximity = proximity;
    }

    public long getMeetingTimeStamp() {
        return meetingTimeStamp;
    }

    public void setMeetingTimeStamp(long meetingTimeStamp) {
        this.meetingTimeStamp = meetingTimeStamp;
    }

    public int getSleepSeconds() {
        return sleepSeconds;
    }

    public void setSleepSeconds(int sleepSeconds) {
        this.sleepSeconds = sleepSeconds;
    }
}
