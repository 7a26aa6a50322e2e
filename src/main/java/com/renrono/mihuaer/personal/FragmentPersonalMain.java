/*
 * Shows the signed-in user's personal page and routes taps on its rows to other screens. Once the
 * host activity exists, it requires the host to implement InterfaceMain, hides the action bar, and
 * starts two independent AQuery requests. Both requests send the api_token saved in the
 * "pref_name" preferences. One fills in name, signature, avatar and friend counts and keeps the
 * profile JSON. The other fills in post and invite counts for the user_id read from
 * "reg_raw_data". The single listener ocl then opens the chosen screen, passing the kept profile
 * JSON where the target needs it.
 */
package com.renrono.mihuaer.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renrono.activityboard.ActivityListBoard;
import com.renrono.activityboard.MessageBoardConfig;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.dating.DatingListFragment;
import com.renrono.mihuaer.login.InterfaceMain;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPersonalMain extends Fragment {
	private static final String TAG = "FragmentPersonalMain";
	private AQuery aq;
	protected AQuery aq_title;
	private InterfaceMain mCallback;
	private View vTitleView;
	private JSONObject mProfileJSON;

	/**
	 * Sets the custom title as soon as the fragment attaches. onResume sets it again, so it is
	 * restored whenever this screen comes back into view.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d("main", "onAttach");
		setActionbar();
	}

	/**
	 * Builds a title view from Config.getTitleView, keyed by this class's simple name with flag 1,
	 * and installs it as the action bar's custom view. It needs getActivity() to be non-null, so
	 * it only works while the fragment is attached.
	 */
	private void setActionbar() {
		vTitleView = Config.getTitleView(getActivity(),
				this.getClass().getSimpleName(), 1);
		getActivity().getActionBar().setCustomView(vTitleView);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_personal_main, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// aq is bound to this fragment's root view, so every later aq.id lookup resolves inside
		// this layout. The requests started in onActivityCreated depend on aq being set here
		// first.
		aq = new AQuery(view);
		// All nine rows share the one listener ocl, which picks its action by view id.
		aq.id(R.id.ll_profile).clicked(ocl);
		aq.id(R.id.fl_friend).clicked(ocl);
		aq.id(R.id.fl_viewer).clicked(ocl);
		aq.id(R.id.fl_request).clicked(ocl);
		aq.id(R.id.ll_invite).clicked(ocl);
		aq.id(R.id.ll_timeline).clicked(ocl);
		aq.id(R.id.ll_date).clicked(ocl);
		aq.id(R.id.ll_account).clicked(ocl);
		aq.id(R.id.ll_setting).clicked(ocl);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A host that does not implement InterfaceMain fails this cast. The failure is rethrown as
		// a RuntimeException, because onResume and the click handler both call mCallback.
		try {
			mCallback = (InterfaceMain) getActivity();
			mCallback.hideActionBar();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException(
					"Hosting Activity must implement InterfaceMain");
		}
		// Both requests are asynchronous and either may finish first. That is harmless because
		// each one writes to different views.
		getPersonalInfo();
		getSocialStats();
	}

	@Override
	public void onResume() {
		super.onResume();
		setActionbar();
		Log.d(this.getClass().getSimpleName(), "onresume");
		// The authorization icons are re-read on every resume, so changes made while another
		// screen was showing appear on return.
		aq.id(R.id.iv_wechat).visibility(
				mCallback.isWeChatAuthorized() ? View.VISIBLE : View.GONE);
		aq.id(R.id.iv_qq).visibility(
				mCallback.isQQAuthorized() ? View.VISIBLE : View.GONE);
		aq.id(R.id.iv_weibo).visibility(
				mCallback.isWeiBoAuthorized() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Posts the stored api_token, or an empty string if none is saved, to User/getPersonalInfo.
	 * When error_code is 0 it reveals the content and parses the first element of "data". A
	 * nonzero code or a null response leaves the loading indicator showing, and JSON errors are
	 * only logged.
	 */
	private void getPersonalInfo() {
		String url = MihuaerConfig.APIHost + "User/getPersonalInfo";
		Map<String, Object> params = new HashMap<String, Object>();

		SharedPreferences pref = getActivity().getSharedPreferences(
				"pref_name", Context.MODE_PRIVATE);

		String api_token = pref.getString("api_token", "");
		params.put("api_token", api_token);
		Log.e(TAG, "params: " + params.keySet());
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject data,
							AjaxStatus status) {
						Log.e(TAG, "url: " + url);

						if (data != null) {
							try {
								Log.e(TAG, "data: " + data.toString(5));

								int error_code = data.getInt("error_code");

								if (error_code == 0) {
									// The indicator and the content are swapped by alpha, not
									// visibility, so neither view changes the layout.
									aq.id(R.id.pb_loading).getView()
											.setAlpha(0);
									aq.id(R.id.sv_content).getView()
											.setAlpha(1);

									parsePersonalInfo(data.getJSONArray("data")
											.getJSONObject(0));
								} else {
									return;
								}
							} catch (JSONException
									| UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						} else {
							Log.e(TAG, "null response");
						}
					}
				});
	}

	/**
	 * The name and signature are URL-decoded as UTF-8; for example "Li%20Ming+A" becomes "Li Ming
	 * A". A missing key makes getString throw, which stops the remaining fields from being filled,
	 * and the caller only logs the exception.
	 */
	private void parsePersonalInfo(JSONObject data) throws JSONException,
			UnsupportedEncodingException {
		// This stays null until a successful response. The profile, timeline and date taps read
		// it, and do nothing while it is null.
		mProfileJSON = data;
		aq.id(R.id.tv_name).text(
				URLDecoder.decode(data.getString("user_name"), "UTF-8"));
		aq.id(R.id.tv_status).text(
				URLDecoder.decode(data.getString("sign"), "UTF-8"));
		// Loads the avatar with memory cache on, file cache off, width Config.AVATAR_WIDTH and a
		// placeholder. On success it passes the bitmap through Config.getCircleBitmap and stores
		// that result in memory under the url, so later cache hits get the processed image.
		aq.id(R.id.iv_avatar).image(data.getString("user_photo"), true, false,
				Config.AVATAR_WIDTH, R.drawable.btn_singup_head, new BitmapAjaxCallback() {

					@Override
					public void callback(String url, ImageView iv,
							Bitmap bitmap, AjaxStatus status) {
						if (bitmap != null) {
							Bitmap bmp = Config.getCircleBitmap(bitmap);
							memPut(url, bmp);
							iv.setImageBitmap(bmp);
						}
					}
				});

		// The counts are shown exactly as the server's strings, with no number parsing.
		aq.id(R.id.tv_friend_count).text(data.getString("firend_count"));
		aq.id(R.id.tv_viewer_count).text(data.getString("view_me_count"));
		aq.id(R.id.tv_request_count).text(data.getString("apply_firend_count"));

	}

	/**
	 * Reads user_id from the JSON saved under "reg_raw_data". If that entry is missing or
	 * malformed, parsing an empty or bad string throws, the exception is logged, and target_id is
	 * sent as an empty string.
	 */
	private void getSocialStats() {
		String url = MihuaerConfig.APIHost + "User/getOthersInfo";
		Map<String, Object> params = new HashMap<String, Object>();

		SharedPreferences pref = getActivity().getSharedPreferences(
				"pref_name", Context.MODE_PRIVATE);

		String api_token = pref.getString("api_token", "");
		String user_id = "";

		try {
			JSONObject json = new JSONObject(getActivity()
					.getSharedPreferences("pref_name",
							Context.MODE_PRIVATE).getString(
							"reg_raw_data", ""));
			JSONObject data = json.getJSONArray("data").getJSONObject(0);
			user_id = data.getString("user_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		params.put("api_token", api_token);
		params.put("target_id", user_id);
		Log.e(TAG, "params: " + params.keySet());
		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject data,
							AjaxStatus status) {
						if (data != null) {
							try {
								Log.e(TAG, "data: " + data.toString(5));
								int error_code = data.getInt("error_code");
								if (error_code == 0) {
									Log.e(TAG, "result ok");
									parseResult(data.getJSONArray("data")
											.getJSONObject(0));
								} else {
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Log.e(TAG, "null response");
						}
					}
				});
	}

	/**
	 * Formats the two counts into their string resources. getInt throws if a field is missing or
	 * not numeric, and getString needs the fragment to still be attached when the response
	 * arrives.
	 */
	private void parseResult(JSONObject data) throws JSONException {
		aq.id(R.id.tv_activity_count).text(
				String.format(getString(R.string.personal_activity_count_format),
						data.getInt("user_post_count")));
		aq.id(R.id.tv_date_count).text(
				String.format(getString(R.string.personal_date_count_format),
						data.getInt("user_invite_count")));
	}

	/**
	 * Each tap creates a fresh target fragment and identifies it to the host by the target class's
	 * simple name.
	 */
	private OnClickListener ocl = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_profile:
				if (mProfileJSON == null)
					break;
				Fragment fProfile = new FragmentPersonalProfile();

				Bundle data = new Bundle();
				// The profile travels as a JSON string under "my_profile_json", so the receiving
				// fragment must parse it back.
				data.putString("my_profile_json", mProfileJSON.toString());
				fProfile.setArguments(data);

				mCallback.showFullFragment(fProfile,
						FragmentPersonalProfile.class.getSimpleName());
				break;
			case R.id.fl_friend:
				Fragment fFriendList = new FragmentFriendList();
				mCallback.showFullFragment(fFriendList,
						FragmentFriendList.class.getSimpleName());
				break;
			case R.id.fl_viewer:
				Fragment fViewerList = new FragmentViewer();
				mCallback.showFullFragment(fViewerList,
						FragmentViewer.class.getSimpleName());
				break;
			case R.id.fl_request:
				Fragment fRequestList = new FragmentRequest();
				mCallback.showFullFragment(fRequestList,
						FragmentRequest.class.getSimpleName());
				break;
			case R.id.ll_invite:
				Fragment fInvite = new FragmentInviteMain();
				mCallback.showFullFragment(fInvite,
						FragmentInviteMain.class.getSimpleName());
				break;
			case R.id.ll_timeline:
				if (mProfileJSON == null)
					break;
				// The static flag is set before the board is shown. This path goes through the
				// MihuaerMainFragment singleton instead of mCallback and then shows that
				// fragment's action bar. If the profile has no user_id, an empty string is passed.
				MessageBoardConfig.isFromPersonal = true;
				Fragment activityMain = new ActivityListBoard();
				
				String user_id = "";
				try {
					user_id = mProfileJSON.getString("user_id");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				
				Bundle param = new Bundle();
				param.putString("user_id", user_id);
				activityMain.setArguments(param);
				
				Log.w(TAG, "--------targetid-----" + user_id);
				
				MihuaerMainFragment fMihuaer = MihuaerMainFragment.getInstance();
				fMihuaer.showTargetFragment(activityMain,
						ActivityListBoard.class.getSimpleName());

				fMihuaer.showActionBar();
				break;
			case R.id.ll_date:
				if (mProfileJSON == null)
					break;
				Fragment fDating = new DatingListFragment();

				Bundle profile_obj = new Bundle();
				profile_obj.putString("my_profile_json",
						mProfileJSON.toString());
				fDating.setArguments(profile_obj);

				// The action bar is shown again before switching, because onActivityCreated hid it
				// for this screen.
				mCallback.showActionBar();
				mCallback.showFullFragment(fDating,
						DatingListFragment.class.getSimpleName());
				break;
			case R.id.ll_account:
				FragmentAuthorizeMain fAuthorize = new FragmentAuthorizeMain();
				mCallback.showFullFragment(fAuthorize,
						FragmentAuthorizeMain.class.getSimpleName());
				break;
			case R.id.ll_setting:
				FragmentSettingMain fSetting = new FragmentSettingMain();
				mCallback.showFullFragment(fSetting,
						FragmentSettingMain.class.getSimpleName());
				break;
			default:
				break;
			}
		}
	};
}
