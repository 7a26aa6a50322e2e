package com.renrono.mihuaer.personal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.InterfaceMain;

/**
 * Invite friends screen. Its row opens the phone contact invite list through the host's
 * InterfaceMain.
 */
public class FragmentInviteMain extends Fragment {

	private AQuery aq;
	private AQuery aq_title;
	private View vTitleView;
	private InterfaceMain mCallback;

	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
			case R.id.ll_invite_contact:
				mCallback.showFullFragment(new FragmentInviteContact(), FragmentInviteContact.class.getSimpleName());
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so the title comes back after the contact list has replaced it.
		vTitleView = Config.getTitleView(getActivity(), this.getClass().getSimpleName(), 0);
		getActivity().getActionBar().setCustomView(vTitleView);
		aq_title = new AQuery(vTitleView);
		aq_title.id(R.id.iv_back).clicked(ocl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.own_fragment_invite_main, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		aq.id(R.id.ll_invite_contact).clicked(ocl);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			mCallback = (InterfaceMain) getActivity();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException("Hosting Activity must implement InterfaceMain");
		}
	}
}
