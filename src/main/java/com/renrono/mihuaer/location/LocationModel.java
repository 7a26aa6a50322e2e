/*
 * Holds the last known latitude, longitude and address as strings in one shared instance, created
 * on the first getInstance call, and tells a single registered listener when changeLocState
 * updates them.
 */
package com.renrono.mihuaer.location;

public class LocationModel {
	
	private static LocationModel mInstance; 
	private String locLatPoint;
	private String locLonPoint;
	private String locAddress;
	
     
	private LocationModel() {
	}

	public static LocationModel getInstance() {
		if (mInstance == null) {
			mInstance = new LocationModel();
		}
		return mInstance;
	}

	private OnLocationStateListener mListener;

	public void setListener(OnLocationStateListener listener) {
		// Replaces any earlier listener; only one listener is notified.
		mListener = listener;
	}

	public void changeLocState(String latPoint, String lonPoint, String address) {
		// With no listener set, the new values are dropped and the stored ones stay as they were;
		// with a listener, all three are stored and the listener is called synchronously.
		if (mListener != null) {
			locLatPoint=latPoint;
			locLonPoint=lonPoint;
			locAddress =address;
			notifyStateChange();
		}
	}

	public String getLocLatPoint() {
		return locLatPoint;
	}

	/**
	 * The setters store a value without notifying the listener.
	 */
	public void setLocLatPoint(String locLatPoint) {
		this.locLatPoint = locLatPoint;
	}

	public String getLocLonPoint() {
		return locLonPoint;
	}

	public void setLocLonPoint(String locLonPoint) {
		this.locLonPoint = locLonPoint;
	}

	public String getLocAddress() {
		return locAddress;
	}

	public void setLocAddress(String locAddress) {
		this.locAddress = locAddress;
	}

	private void notifyStateChange() {
		mListener.locStateChanged();
	}

	public interface OnLocationStateListener {
		void locStateChanged();
	}
}
