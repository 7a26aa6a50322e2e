/*
 * Shows the main settings screen and routes taps on its rows to sub-screens, dialogs or actions.
 * One click listener serves both the content rows, bound in onViewCreated, and the back arrow in
 * the action-bar title view, which is rebuilt on each onResume. Sub-screens open through the
 * hosting activity's InterfaceMain callback, captured in onActivityCreated. The clear-cache and
 * logout rows first ask for confirmation in a dialog. Confirming logout wipes the pref_name
 * preferences and goes to the login activity; confirming clear-cache recursively deletes the app's
 * cache directory.
 */
package com.renrono.mihuaer.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.renrono.mihuaer.FragmentAbout;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.ActivityLogin;
import com.renrono.mihuaer.login.InterfaceMain;

import java.io.File;

public class FragmentSettingMain extends Fragment {

    private static final String TAG = FragmentSettingMain.class.getSimpleName();
	private View vTitleView;
	
	private AQuery aq;
	private AQuery aq_title;
	private InterfaceMain mCallback;
	
	/**
	 * Dispatches on the tapped view's id, so this single instance can serve views in both the
	 * title bar and the content layout.
	 */
	private OnClickListener ocl = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
			case R.id.ll_notification:
				mCallback.showFullFragment(new FragmentSettingNotification(), FragmentSettingNotification.class.getSimpleName());
				break;
			case R.id.ll_clear_cache:
				showClearCacheDialog();
				break;
			case R.id.ll_send_feedback:
				mCallback.showFullFragment(new FragmentFeedback(), FragmentFeedback.class.getSimpleName());
				break;
			case R.id.ll_about:
				mCallback.showFullFragment(new FragmentAbout(), FragmentAbout.class.getSimpleName());
				break;
			case R.id.tv_logout:
				showLogoutDialog();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The title view is rebuilt and its back arrow rebound on every resume, so a sub-screen
		// that installs its own title view hands the bar back to this screen when the user
		// returns.
		vTitleView = Config.getTitleView(getActivity(), this.getClass().getSimpleName(),0);
		getActivity().getActionBar().setCustomView(vTitleView);
		aq_title = new AQuery(vTitleView);
		aq_title.id(R.id.iv_back).clicked(ocl);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting_main, container, false);

	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		aq.id(R.id.ll_notification).clicked(ocl);
		aq.id(R.id.ll_clear_cache).clicked(ocl);
		aq.id(R.id.ll_send_feedback).clicked(ocl);
		aq.id(R.id.ll_send_rating).clicked(ocl);
		aq.id(R.id.ll_customer_service).clicked(ocl);
		aq.id(R.id.ll_about).clicked(ocl);
		aq.id(R.id.tv_logout).clicked(ocl);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This makes sure that the container activity has implemented
        // the callback interfaces. If not, it throws an exception.
        try {
            // mCallback is needed by the notification, feedback and about rows, so this cast must
            // succeed before any of them is tapped.
            mCallback = (InterfaceMain) getActivity();
        } catch (ClassCastException e) {
        	e.printStackTrace();
            throw new RuntimeException("Hosting Activity must implement InterfaceMain");
        }
	}

	private void showLogoutDialog() {
		
		new AlertDialog.Builder(getActivity())
        .setMessage(R.string.dialog_message_logout)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears every key in pref_name, including the notification screen's sound_enabled
				// and vibrate_enabled flags, so those read as their default of true afterwards.
				getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit().clear().commit();
				Intent intent = new Intent(getActivity(), ActivityLogin.class);
                // If a login activity is already in the task, CLEAR_TOP removes the activities
                // above it; finish() below ends the current host either way.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getActivity().startActivity(intent);
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}

	private void showClearCacheDialog() {
		new AlertDialog.Builder(getActivity())
        .setTitle(R.string.dialog_title_clear_cache)
		.setMessage(R.string.dialog_message_clear_cache)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearCache();
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		})
		.show();

	}
	
	private void clearCache(){

	    File localFile = getActivity().getCacheDir();

	    // Deletion is tried only when the cache directory exists and is writable; any exception
	    // from deleteAll is printed rather than thrown.
	    if (localFile.exists() && localFile.canWrite()) {

	        try {

	            deleteAll(localFile);

	        } catch (Exception e) {

	            e.printStackTrace();

	        }

	    }
	}
	
	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory; for cache/a/b.txt
	 * the order is b.txt, then a, then cache, so the directory passed in is itself removed last.
	 */
	private void deleteAll(File file){

	    if (file.isDirectory()) {
	        Log.v(TAG, "read directory");
	        File[] listFiles = file.listFiles();
	        for(File f:listFiles){
	            deleteAll(f);
	        }
	    }

	    // The result is only logged, so a failed deletion does not stop the caller's loop from
	    // trying the remaining siblings.
	    boolean delete = file.delete();

	    Log.v(TAG, "file deleted? "+delete);
	}
}
