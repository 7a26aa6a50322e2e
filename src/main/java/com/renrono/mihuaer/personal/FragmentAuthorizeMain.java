/*
 * Shows whether WeChat, QQ and Weibo are authorized, and starts the matching login activity when
 * an unauthorized row is tapped. onViewCreated binds the three rows to the shared listener,
 * onActivityCreated takes the host activity as InterfaceMain, and onResume, which runs after both,
 * installs the title bar and reads every status from that callback. Login activities report back
 * through onActivityResult under the REQUEST_AUTH_ codes. Because the statuses are read again on
 * each resume, the labels reflect whatever the host reports when the fragment returns to the
 * foreground.
 */
package com.renrono.mihuaer.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.ActivityQQLogin;
import com.renrono.mihuaer.login.ActivityWBLogin;
import com.renrono.mihuaer.login.InterfaceMain;
import com.renrono.mihuaer.wxapi.WXEntryActivity;

public class FragmentAuthorizeMain extends Fragment {

	private static final String TAG = FragmentAuthorizeMain.class.getSimpleName();
	private AQuery aq;
	private AQuery aq_title;
	private InterfaceMain mCallback;

	private View vTitleView;

	/**
	 * Handles the title's back button and the three platform rows; tapping a row that is already
	 * authorized does nothing.
	 */
	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back: {
				getActivity().onBackPressed();
				break;
			}
			case R.id.ll_wechat: {
				if (!mCallback.isWeChatAuthorized()) {
					Intent in = new Intent(getActivity(), WXEntryActivity.class);
					// Tells the WeChat entry activity that it is opened for authorization rather
					// than a plain login.
					in.putExtra(Config.KEY_AUTHORIZE, true);
					startActivityForResult(in, Config.REQUEST_AUTH_WECHAT);
					getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
				break;
			}
			case R.id.ll_weibo: {
				if (!mCallback.isWeiBoAuthorized()) {
					Intent in = new Intent(getActivity(), ActivityWBLogin.class);
					startActivityForResult(in, Config.REQUEST_AUTH_WEIBO);
					getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
				break;
			}
			case R.id.ll_qq: {
				if (!mCallback.isQQAuthorized()) {
					Intent in = new Intent(getActivity(), ActivityQQLogin.class);
					startActivityForResult(in, Config.REQUEST_AUTH_QQ);
					getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
				break;
			}
			default:
				break;
			}

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		vTitleView = Config.getTitleView(getActivity(), getClass().getSimpleName(), 0);
		getActivity().getActionBar().setCustomView(vTitleView);
		aq_title = new AQuery(vTitleView);
		aq_title.id(R.id.iv_back).clicked(ocl);
		// Each label and icon mirrors the callback's answer: an authorized platform shows
		// personal_authorized and gets an enabled icon.
		aq.id(R.id.tv_status_wechat)
				.text(mCallback.isWeChatAuthorized() ? R.string.personal_authorized : R.string.personal_unauthorized);
		aq.id(R.id.tv_status_qq)
				.text(mCallback.isQQAuthorized() ? R.string.personal_authorized : R.string.personal_unauthorized);
		aq.id(R.id.tv_status_weibo)
				.text(mCallback.isWeiBoAuthorized() ? R.string.personal_authorized : R.string.personal_unauthorized);
		aq.id(R.id.iv_wechat).enabled(mCallback.isWeChatAuthorized());
		aq.id(R.id.iv_qq).enabled(mCallback.isQQAuthorized());
		aq.id(R.id.iv_weibo).enabled(mCallback.isWeiBoAuthorized());
		// Runs on every resume, not only after a new authorization.
		mCallback.uploadThirdPartyProfiles();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_authorize_main, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		aq.id(R.id.ll_wechat).clicked(ocl);
		aq.id(R.id.ll_qq).clicked(ocl);
		aq.id(R.id.ll_weibo).clicked(ocl);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// A host that does not implement InterfaceMain fails here with a RuntimeException,
			// since the click handlers and onResume all depend on mCallback.
			mCallback = (InterfaceMain) getActivity();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException("Hosting Activity must implement InterfaceMain");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// WeChat results are not handled here. For QQ and Weibo with RESULT_OK, every extra is
		// logged by its key, and Bundle.getString yields null for any value that is not a string.
		if (requestCode == Config.REQUEST_AUTH_WECHAT) {

		} else if (requestCode == Config.REQUEST_AUTH_QQ) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					for (String key : bundle.keySet()) {
						Log.e(TAG, key + " " + bundle.getString(key));
					}
				}
			}
		} else if (requestCode == Config.REQUEST_AUTH_WEIBO) {

			if (resultCode == Activity.RESULT_OK) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					for (String key : bundle.keySet()) {
						Log.e(TAG, key + " " + bundle.getString(key));
					}
				}
			}

		}
	}

}
