/*
 * Holds one beacon reading: identifiers, proximity, accuracy, signal strength and transmit power.
 * BeaconManager fills it through the setters when it converts a ranged beacon. It implements
 * Parcelable so that readings can travel in Intents or Bundles, and the Parcel constructor must
 * read the fields in exactly the order writeToParcel writes them.
 */
package com.pellavo.mobile.sdk.wul4ibeacon;

import android.os.Parcel;
import android.os.Parcelable;

public class Beacon implements Parcelable {

	private String uuid;

	private int major;

	private int minor;

	private double accuracy;

	private int proximity;

	private String key;
	
	private int rssi;
	
	private int txPower;
	
	private String extra;

	public Beacon() {
	}

	/**
	 * Builds and caches the identity string uuid_major_minor. For example, uuid "abc", major 1 and
	 * minor 2 give "abc_1_2", and a null uuid becomes the text "null". The key is not parceled, so
	 * call this again after unparceling.
	 */
	public String computeKey() {
		this.key = uuid + "_" + major + "_" + minor;
		return key;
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

	/**
	 * Autoboxes the int field, so the result is never null.
	 */
	public Integer getProximity() {
		return proximity;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public void setTxPower(int txPower) {
		this.txPower = txPower;
	}

	public void setProximity(int proximity) {
		this.proximity = proximity;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	private Beacon(Parcel source) {
		uuid = source.readString();
		major = source.readInt();
		minor = source.readInt();
		proximity = source.readInt();
		accuracy = source.readDouble();
		rssi = source.readInt();
		txPower = source.readInt();
		extra = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeInt(major);
		dest.writeInt(minor);
		dest.writeInt(proximity);
		dest.writeDouble(accuracy);
		dest.writeInt(rssi);
		dest.writeInt(txPower);
		dest.writeString(extra);
	}

	/**
	 * Android looks up this static CREATOR field to rebuild Beacons from a Parcel, and
	 * createFromParcel ends in the private Parcel constructor.
	 */
	public static Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {

		public Beacon createFromParcel(Parcel source) {
			return parseParcel(source);
		}

		public Beacon[] newArray(int size) {
			return createArray(size);
		}

		public Beacon parseParcel(Parcel source) {
			return new Beacon(source);
		}

		public Beacon[] createArray(int size) {
			return new Beacon[size];
		}

	};
}
