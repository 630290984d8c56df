/*
 * Turns beacon, device, user and app values into the form fields of an offer request, adding a
 * fingerprint and a signature derived from them. The constructor only stores the values, and
 * buildParams does all the work, so the same builder can be built again and gives the same fields.
 */
package com.pellavo.mobile.sdk.model;

import com.pellavo.mobile.sdk.device.DeviceInfo;
import com.pellavo.mobile.sdk.exception.HashException;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class RequestBuilder {
	private HashMap<String, String> params=null;
	
	private String appVersion=null;
	private String timestamp=null;
	private String minor=null;
	private String language=null;
	private String email=null;
	private String osVersion=null;
	private String proximity=null;
	private String latitude=null;
	private String osType=null;
	private String token=null;
	private String deviceId=null;
	private String termId=null;
	private String rssi=null;
	private String uuid=null;
	private String appPackage=null;
	private String major=null;
	private String longitude=null;
	private String secretKey=null;
	
	public RequestBuilder(String appVersion, String timestamp, String minor, String language, String email, 
			String osVersion, String proximity, String latitude, String longitude, String osType, String token,
			String deviceId, String termId, String rssi, String uuid, String appPackage, 
			String major, String secretKey){
		this.appVersion=appVersion;
		this.timestamp=timestamp;
		this.minor=minor;
		this.language=language;
		this.email=email;
		this.osVersion=osVersion;
		this.proximity=proximity;
		this.latitude=latitude;
		this.osType=osType;
		this.token=token;
		this.deviceId=deviceId;
		this.termId=termId;
		this.rssi=rssi;
		this.uuid=uuid;
		this.appPackage=appPackage;
		this.major=major;
		this.longitude=longitude;
		this.secretKey=secretKey;
	}
	
	/**
	 * Every field is put even when its value is null, so the map always holds the same keys plus
	 * "f" and "sign_api".
	 */
	public HashMap<String, String> buildParams(){
		String fingerprint=null;
		String signApi=null;
		// A new map is made on each call, so maps returned earlier are not changed by later calls.
		this.params=new HashMap<String, String>();
		this.params.put("App.version", appVersion);
		this.params.put("ts", timestamp);
		this.params.put("minor", minor);
		this.params.put("User.lang", language);
		this.params.put("User.email", email);
		this.params.put("OS.version", osVersion);
		this.params.put("proximity", proximity);
		this.params.put("User.lat", latitude);
		this.params.put("OS.type", osType);
		this.params.put("r", token);
		this.params.put("Device.id",deviceId);
		this.params.put("App.term_id", termId);
		this.params.put("rssi", rssi);
		this.params.put("uuid", uuid);
		this.params.put("App.package", appPackage);
		this.params.put("major", major);
		this.params.put("User.long", longitude);
		
		try {
			// The beacon values are joined as plain strings with no separator, and a null value
			// becomes the text "null"; for example major "1" and minor "23" give "123", the same
			// as major "12" and minor "3".
			fingerprint = DeviceInfo.sha1Hex(major + minor + proximity + rssi + uuid);
		} catch (NoSuchAlgorithmException e) {
		} catch (HashException e) {
		}
		
		// If hashing threw, the fingerprint is still added, with a null value.
		this.params.put("f", fingerprint);
		
		try {
			// The signature covers package, timestamp, fingerprint and secret key, so it changes
			// with each timestamp; the secret key takes part only here and is never put in the
			// map.
			signApi = DeviceInfo.sha1Hex(appPackage + timestamp + fingerprint + secretKey);
		} catch (NoSuchAlgorithmException e) {
		} catch (HashException e) {
		}
		
		this.params.put("sign_api", signApi);
		
		return this.params;
	}
}
