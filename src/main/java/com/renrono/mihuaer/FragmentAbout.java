package com.renrono.mihuaer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.renrono.mihuaer.personal.Config;

/**
 * About screen: the app name and the version name from the package manager, under the personal
 * title bar.
 */
public class FragmentAbout extends Fragment {

	private AQuery aq;
	private AQuery aq_title;
	private View vTitleView;

	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, like the other personal screens, since the action bar is shared.
		vTitleView = Config.getTitleView(getActivity(), this.getClass().getSimpleName(), 0);
		getActivity().getActionBar().setCustomView(vTitleView);
		aq_title = new AQuery(vTitleView);
		aq_title.id(R.id.iv_back).clicked(ocl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.own_fragment_about, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		String version = "";
		try {
			version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		aq.id(R.id.tv_about_version).text(version);
	}
}
