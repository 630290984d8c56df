/*
 * Bridges the Radius Networks iBeacon service to app listeners. After construction and addListener
 * calls, bind() registers this object with the service, which then calls onIBeaconServiceConnect.
 * That method starts ranging and installs this object as range notifier, so each
 * didRangeBeaconsInRegion batch is turned into Beacon objects and handed one by one to dispatch.
 * The listener list is shared between threads and guarded by this object's monitor. Exceptions in
 * callbacks are logged and swallowed rather than thrown back to the service.
 */
package com.pellavo.mobile.sdk.wul4ibeacon;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconData;
import com.radiusnetworks.ibeacon.IBeaconDataNotifier;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;
import com.radiusnetworks.ibeacon.client.DataProviderException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconManager implements IBeaconConsumer, IBeaconDataNotifier, RangeNotifier {

	private IBeaconManager service;
	
	private Context context;
	
	private boolean bound;

	private List<BeaconListener> listeners = new ArrayList<BeaconListener>();

	public BeaconManager(Context context) {
		this.context = context;
		this.bound = false;
		
		this.service = IBeaconManager.getInstanceForApplication(this.context);
	}

	public void bind() {
		this.bound = true;
		this.service.bind(this);
		Log.i("BeaconManager", "Bind service");
	}

	public void unbind() {
		this.bound = false;
		this.service.unBind(this);
		Log.i("BeaconManager", "UnBind service");
	}

	public synchronized void addListener(BeaconListener listener) {
		this.listeners.add(listener);
	}
	
	public synchronized void removeListener(BeaconListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Snapshots the listeners under the lock and calls them outside it, so a listener may add or
	 * remove listeners during its callback without a ConcurrentModificationException. Because the
	 * try wraps the whole loop, a listener that throws stops delivery of this event to the
	 * listeners after it.
	 */
	public void dispatch(Beacon eventData) {
		
		try {
	
			BeaconEvent event = new BeaconEvent(this, eventData);

			List<BeaconListener> tmpListeners;
	
			synchronized (this) {
				// The cast relies on the field being initialised as an ArrayList. clone copies
				// only the list, not the listener objects.
				tmpListeners = (List<BeaconListener>) ((ArrayList<BeaconListener>) this.listeners).clone();
			}

			for (BeaconListener listener : tmpListeners) {
				listener.onBeaconEvent(event);
			}
			
		} catch (NullPointerException e) { Log.e("%%%[009] CATCH: ", "NullPointerException"); } catch (Throwable e) { Log.e("%%%[009] CATCH: ", e.getMessage()); }
	}

	@Override
	public void onIBeaconServiceConnect() {
		
		Log.i("BeaconManager", "Se conecta");
		
		// Null UUID, major and minor leave the region unrestricted, so every beacon in range is
		// reported.
		Region region = new Region("AllRanging", null, null, null);
		
		try {

			service.startRangingBeaconsInRegion(region);
			service.setRangeNotifier(this);
		
		} catch (NullPointerException e) { Log.e("%%%[005] CATCH: ", "NullPointerException"); } catch (RemoteException e) { 
			Log.e("Exception", " " + e.getMessage());
		} catch (Throwable e) { Log.e("%%%[005] CATCH: ", e.getMessage()); }
	}

	@Override
	public Context getApplicationContext() {
		return context.getApplicationContext();
	}

	/**
	 * These three context methods satisfy IBeaconConsumer by delegating to the stored Context.
	 * Failures are logged, and bindService then reports false.
	 */
	@Override
	public void unbindService(ServiceConnection connection) {
		
		try {
			context.unbindService(connection);
			
		} catch (NullPointerException e) { Log.e("%%%[006] CATCH: ", "NullPointerException"); } catch (Throwable e) { Log.e("%%%[006] CATCH: ", e.getMessage()); }
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
		
		try {

			return context.bindService(intent, connection, mode);
			
		} catch (NullPointerException e) { Log.e("%%%[007] CATCH: ", "NullPointerException"); } catch (Throwable e) { Log.e("%%%[007] CATCH: ", e.getMessage()); }
		
		return false;
	}

	@Override
	public void didRangeBeaconsInRegion(final Collection<IBeacon> iBeacons, Region paramRegion) {
	
		try {
			
			// An exception from one beacon abandons the rest of this batch until the next ranging
			// callback.
			for (IBeacon iBeacon : iBeacons) {
	
				// Asks the library for the beacon's extra data; the answer arrives later through
				// iBeaconDataUpdate.
				iBeacon.requestData(BeaconManager.this);
					
				Beacon beacon = new Beacon();
				beacon.setUuid(iBeacon.getProximityUuid());
				beacon.setMajor(iBeacon.getMajor());
				beacon.setMinor(iBeacon.getMinor());
				beacon.setProximity(iBeacon.getProximity());
				beacon.setAccuracy(iBeacon.getAccuracy());
				
				beacon.setRssi(iBeacon.getRssi());
				beacon.setTxPower(iBeacon.getTxPower());
					
				BeaconManager.this.dispatch(beacon);
			}
			
		} catch (NullPointerException e) { Log.e("%%%[008] CATCH: ", "NullPointerException"); } catch (Throwable e) { Log.e("%%%[008] CATCH: ", e.getMessage()); }
	}

	@Override
	public void iBeaconDataUpdate(IBeacon iBeacon, IBeaconData beaconData, DataProviderException e) {
		
		
	}
}
