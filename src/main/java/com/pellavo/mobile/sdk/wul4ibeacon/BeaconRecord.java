/*
 * Plain data object that Gson fills from JSON, one record per object. Gson matches each JSON key
 * to the field whose @SerializedName carries that key, so callers must use the field-named
 * getters. For example, getTimestamp returns the "product_id" value, getWeight the "major" value
 * and getScore the "minor" value.
 */
package com.pellavo.mobile.sdk.wul4ibeacon;

import com.google.gson.annotations.SerializedName;

public class BeaconRecord {

	// The fields hold the offer server's product under other names; the serialized names are the
	// server's (and the SQLite columns'): timestamp is the product id, label the name, and so on.
	@SerializedName("product_id")
	private long timestamp;

	@SerializedName("name")
	private String label;

	@SerializedName("price")
	private String region;

	@SerializedName("img")
	private String code;
	
	@SerializedName("op_type")
	private String kind;

	/**
	 * The "com" key is read as an int, so a non-numeric value there makes Gson fail the whole
	 * parse.
	 */
	@SerializedName("com")
	private int level;

	@SerializedName("pro")
	private int priority;

	@SerializedName("timer")
	private int strength;

	@SerializedName("major")
	private int weight;

	@SerializedName("minor")
	private int score;

	@SerializedName("description")
	private String tag;

	@SerializedName("url")
	private String note;

	/**
	 * Gives every field its zero or null default. When Gson creates a record through this
	 * constructor, keys missing from the JSON keep these values.
	 */
	public BeaconRecord() {
		timestamp = 0;
		label = null;
		region = null;
		code = null;
		
		kind = null;
		
		level = 0;

		priority = 0;

		strength = 0;

		weight = 0;

		score = 0;

		tag = null;

		note = null;
	}

	/**
	 * Arguments follow field order, timestamp first and note last. Because five int parameters
	 * come in a row, a swapped pair such as priority and strength compiles without complaint and
	 * stores the values under the wrong keys.
	 */
	public BeaconRecord(
			long timestamp, 
			String label, 
			String region,
			String code,
			String kind,
			int level, 
			int priority,
			int strength,
			int weight,
			int score,
			String tag,
			String note
	) {
		this.timestamp = timestamp;
		this.label = label;
		this.region = region;
		this.code = code;
		
		this.kind = kind;
		
		this.level = level;

		this.priority = priority;

		this.strength = strength;

		this.weight = weight;

		this.score = score;

		this.tag = tag;

		this.note = note;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
	
	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int strength) {
		this.strength = strength;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

}
