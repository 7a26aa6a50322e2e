/*
 * Finds the device's position once, turns it into a street address and offers the result to a map
 * screen. onCreate registers itself with LocationModel and checks the location providers. It then
 * either asks the user to turn one on or starts AMap location updates. The first fix with non-zero
 * latitude and longitude stops the updates, stores the coordinates as extras on the intent for
 * ShowMapActivity and starts a reverse-geocode query. That query's result adds the address extra,
 * fills the text view and goes into LocationModel, which calls back locStateChanged here. The map
 * button opens the map only once that intent holds extras.
 */
package com.renrono.mihuaer.location;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.MihuaerGPSService;
import com.renrono.mihuar.util.ToastUtil;

public class GetLocationActivity extends Activity implements LocationModel.OnLocationStateListener , OnGeocodeSearchListener {
	
	/**
	 * Last formatted address from a successful reverse geocode; it is also copied into the map
	 * intent.
	 */
	String address;
	private String TAG="GetLocationActivity";
	
	/**
	 * Built once in onCreate and filled with extras as results arrive; whether it has extras
	 * decides what the map button does.
	 */
	private Intent intent;
	private Button bt_getSharedLoc;
	private Button bt_getMap;
    private TextView tv_LocInfo;

	/**
	 * Non-null only while updates are running; stopPositioning sets it back to null, and onPause
	 * treats null as nothing to restart.
	 */
	private LocationManagerProxy mLocationManagerProxy;
	private LatLonPoint latlonPoint;
    private GeocodeSearch geocoderSearch;
	
	private ProgressDialog progDialog = null;
	/**
	 * Set in onPause when updates were still running, so onResume restarts them once and clears
	 * the flag.
	 */
	private boolean pausedBeforeFix = false;

	 String strLonPoint;
 	 String strLatPoint;
 	 /**
 	  * Raw fix coordinates; the str fields hold their String.valueOf forms, e.g. 30.5 becomes
 	  * "30.5", which are passed on to LocationModel.
 	  */
 	 double lonPoint;
 	 double latPoint;
     private AMapLocationListener amapLocationListener = new AMapLocationListener(){
        
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
		    // Only the AMapLocation overload does work; the android.location overload and the
		    // provider callbacks are left empty.
		    if (amapLocation != null) {								
				savePositioningData(amapLocation);  
			}
		}
		
		@Override
		public void onLocationChanged(android.location.Location location) {}
		
		@Override
		public void onProviderDisabled(String provider) {}
		
		@Override
		public void onProviderEnabled(String provider) {}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}			
	};
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loc_getlocation);  	
    	// Registering first means the model already has a listener when a geocode result calls
    	// changeLocState, which stores nothing without one.
    	LocationModel.getInstance().setListener(this);
        MihuaerGPSService msGPSService=new MihuaerGPSService(GetLocationActivity.this);
        checkGPSAndNetworkProvider();
        
    	geocoderSearch = new GeocodeSearch(this);
    	geocoderSearch.setOnGeocodeSearchListener(this);
               
        progDialog = new ProgressDialog(this);      
    	tv_LocInfo=(TextView)findViewById(R.id.tv_LocInfo);    
        bt_getSharedLoc=(Button)findViewById(R.id.bt_getSharedLoc);
        bt_getSharedLoc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			
				Intent i = new Intent(GetLocationActivity.this, ShareLocationActivity.class);
				startActivity(i);	
				// finish removes this screen from the back stack, so leaving ShareLocationActivity
				// does not return here.
				finish();
			}
		});              
        
        intent = new Intent(this, ShowMapActivity.class);       
        bt_getMap=(Button)findViewById(R.id.bt_getMap);      
        bt_getMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			
				  // Extras stay null until savePositioningData puts the coordinates, so before the
				  // first fix the button only shows a toast.
				  if(intent.getExtras()!=null){
					  startActivity(intent); 
				  }else{
					  ToastUtil.show(GetLocationActivity.this, "No data!");	
				  }				
			}
		});   
	}
    
    void checkGPSAndNetworkProvider() {  	
    	LocationManager lm = (LocationManager) getApplicationContext()
    				      .getSystemService(Context.LOCATION_SERVICE);
      boolean gps_enabled = false;
      boolean network_enabled = false;
      // Each check sits in its own try, so an exception from one provider counts as disabled
      // without skipping the other check.
      try {
         gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch (Exception e) {
      }
      try {
         network_enabled = lm
           .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      } catch (Exception e) {
      }
      // Positioning starts if either provider is enabled; the settings dialog is shown only when
      // both are off.
      if (!gps_enabled && !network_enabled) {
    	  showAlertDialog(); 	  
      } else {   		 
    	  initPositioning();
      }
    }

 	private void showAlertDialog(){
 		final Dialog dialog = new Dialog(GetLocationActivity.this, R.style.CustomDialogTheme);
 		dialog.getWindow();
 		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
 		dialog.setContentView(R.layout.location_customalertdialog); 
        // Not cancelable, so back presses and outside touches leave it open and only its two
        // buttons dismiss it.
        dialog.setCancelable(false);
 		Button ad_openservice=(Button)dialog.findViewById(R.id.ad_openservice);
 		Button ad_cancel =(Button)dialog.findViewById(R.id.ad_cancel);
 		ad_openservice.setOnClickListener(new OnClickListener(){
 			@Override
 			public void onClick(View v) {
 		        // Opens the system location settings screen, then closes the dialog.
 		        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
 		        startActivity(i);
 		       dialog.dismiss();	
 			}
 		});
 		ad_cancel.setOnClickListener(new OnClickListener(){
 			@Override
 			public void onClick(View v) {
 			    dialog.dismiss();				
 			}   			
 		});				 	      
        dialog.show();	
    }
 	
	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop whenever the activity leaves the foreground; onResume restarts them when
		// no fix had arrived yet.
		pausedBeforeFix = mLocationManagerProxy != null;
		stopPositioning();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pausedBeforeFix) {
			pausedBeforeFix = false;
			initPositioning();
		}
	}

    private void initPositioning() {
            // Each call fetches the proxy for this context and registers the same listener, which
            // stopPositioning later removes.
            mLocationManagerProxy  = LocationManagerProxy.getInstance(this);
            mLocationManagerProxy.requestLocationUpdates(
    				"lbs", -1, 1, amapLocationListener);          
            // Turns GPS use off on this proxy after the request is made.
            mLocationManagerProxy.setGpsEnable(false);
    }

    private void stopPositioning() {
            // Can be called when nothing is running: the null check skips removal, and the field
            // is cleared either way.
            if (mLocationManagerProxy != null) {
            	mLocationManagerProxy.removeUpdates(amapLocationListener);
            	mLocationManagerProxy.destory();
            }
            mLocationManagerProxy = null;
    }
   
	private void savePositioningData(final AMapLocation amaplocation) {	
        latPoint = amaplocation.getLatitude(); 
        lonPoint = amaplocation.getLongitude();
        strLatPoint=String.valueOf(latPoint);
        strLonPoint=String.valueOf(lonPoint);
		Log.d(TAG, "amapLocation.getLatitude(): " + amaplocation.getLatitude());
		Log.d(TAG, "amapLocation.getLongitude(): " + amaplocation.getLongitude());
		// A fix with either coordinate exactly 0.0 is ignored and updates keep running; e.g. 30.5
		// and 114.3 stop the updates, start the geocode and add both values to the intent as
		// doubles.
		if(latPoint !=0.0 && lonPoint !=0.0 ){
			stopPositioning();
        	latlonPoint = new LatLonPoint(amaplocation.getLatitude(), amaplocation.getLongitude());  
        	getAddress(latlonPoint);
        	intent.putExtra("latPoint", latPoint);
        	intent.putExtra("lonPoint", lonPoint);
        } 
	}	
	
    public void getAddress(final LatLonPoint latLonPoint) {
    	showProgDialog();
       // 200 is the search radius around the point and GeocodeSearch.AMAP the coordinate system
       // the point is given in; the answer arrives in onRegeocodeSearched.
       RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
       geocoderSearch.getFromLocationAsyn(query);
    }

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		  
	}
	
	public void showProgDialog() {
		    progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progDialog.setIndeterminate(false);
		    progDialog.setCancelable(true);
		    progDialog.setMessage(getString(R.string.getting_address));
		    progDialog.show();
	}
	
	public void dismissProgDialog() {
	      if (progDialog != null) {
		      progDialog.dismiss();
		  }
	}
	
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // The spinner shown by getAddress is dismissed first, whatever the result code.
        dismissProgDialog();
	    // Code 0 is success; 27 and 32 show the network and key error strings, and any other code
	    // is appended to the generic error text, e.g. 30 gives that text followed by "30".
	    if (rCode == 0) {
		    if (result != null && result.getRegeocodeAddress() != null
				    && result.getRegeocodeAddress().getFormatAddress() != null) {
			      address = result.getRegeocodeAddress().getFormatAddress();
			      intent.putExtra("address", address);	
			      tv_LocInfo.setText(latlonPoint.toString() + " => " + address);
			      // The model stores the three strings and, with this activity registered as its
			      // listener, calls locStateChanged right away.
			      LocationModel.getInstance().changeLocState(strLatPoint, strLonPoint, address); 
		    } else {
			     ToastUtil.show(GetLocationActivity.this, R.string.no_result);
		    }
	    } else if (rCode == 27) {
	    	 ToastUtil.show(GetLocationActivity.this, R.string.error_network);
		} else if (rCode == 32) {
			 ToastUtil.show(GetLocationActivity.this, R.string.error_key);
		} else {
			 ToastUtil.show(GetLocationActivity.this, getString(R.string.error_other) + rCode);
		}
	}

	@Override
	public void locStateChanged() {
		// Reads back the values just stored by changeLocState and only logs them.
		String sLatPoint = LocationModel.getInstance().getLocLatPoint();
		String sLonPoint = LocationModel.getInstance().getLocLonPoint();
		String sAddress = LocationModel.getInstance().getLocAddress();
		Log.d(TAG, "locStateChanged():" + sAddress);
		Log.d(TAG, "locStateChanged():" + sLatPoint);
		Log.d(TAG, "locStateChanged():" + sLonPoint);
		
	}
			 
}
