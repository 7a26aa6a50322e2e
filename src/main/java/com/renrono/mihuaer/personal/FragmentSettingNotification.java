/*
 * Shows notification settings as two toggle icons, sound and vibrate, whose selected state mirrors
 * boolean flags in the pref_name shared preferences. onActivityCreated loads the flags into the
 * icons, treating a missing flag as on, and each tap writes the opposite of the current state and
 * then flips the icon. The action-bar title and its back arrow are set up again on each resume.
 */
package com.renrono.mihuaer.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.renrono.mihuaer.R;

public class FragmentSettingNotification extends Fragment {

    private static final String TAG = FragmentSettingNotification.class.getSimpleName();
	private View vTitleView;
	
	private AQuery aq;
	private AQuery aq_title;
	
	private OnClickListener ocl = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
			case R.id.iv_sound:
				// Stores the negated current state, then flips the view, so the stored flag and
				// the selected state stay equal: a selected icon stores false and becomes
				// unselected.
				getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit().putBoolean("sound_enabled", !v.isSelected()).commit();
				v.setSelected(v.isSelected()? false : true);
				break;
			case R.id.iv_vibrate:
				getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE).edit().putBoolean("vibrate_enabled", !v.isSelected()).commit();
				v.setSelected(v.isSelected()? false : true);
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		vTitleView = Config.getTitleView(getActivity(), this.getClass().getSimpleName(),0);
		getActivity().getActionBar().setCustomView(vTitleView);
		aq_title = new AQuery(vTitleView);
		aq_title.id(R.id.iv_back).clicked(ocl);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_setting_notification, container, false);

	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		aq.id(R.id.iv_sound).clicked(ocl);
		aq.id(R.id.iv_vibrate).clicked(ocl);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Relies on aq from onViewCreated, which the fragment lifecycle runs before
		// onActivityCreated; missing keys read as true, so both toggles start selected on first
		// use.
		SharedPreferences pref = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		aq.id(R.id.iv_sound).getView().setSelected(pref.getBoolean("sound_enabled", true));
		aq.id(R.id.iv_vibrate).getView().setSelected(pref.getBoolean("vibrate_enabled", true));
	}

	
}
