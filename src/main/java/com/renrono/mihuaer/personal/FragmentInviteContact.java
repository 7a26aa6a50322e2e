/*
 * Lists the device's contacts that have a usable mobile number, marks those the server already
 * knows, and lets the user filter them by name and send an SMS invite to the rest.
 * onActivityCreated reads local contacts on the calling thread and shows them at once, starts an
 * asynchronous request for the server's contact list, and reads the user's name from stored
 * registration data. When the response arrives, mRemoteContact is filled by phone and the adapter
 * redraws, choosing per row between the invite button and a friend-state label. mContact holds
 * every accepted local contact, and mDisplayContact is the filtered subset the list shows.
 */
package com.renrono.mihuaer.personal;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInviteContact extends Fragment {

	private static final String TAG = FragmentInviteContact.class.getSimpleName();

	private AQuery aq;
	private AQuery aq_title;
	private ListViewAdapter mListViewAdapter;


	/**
	 * Full local list, never filtered; each search rebuilds mDisplayContact from it.
	 */
	private ArrayList<MContact> mContact = new ArrayList<MContact>();
	/**
	 * The adapter keeps this exact list instance, so it is only changed in place (clear, add,
	 * addAll) and never reassigned.
	 */
	private ArrayList<MContact> mDisplayContact = new ArrayList<MContact>();

	private View vTitleView;
	/**
	 * Keyed by the server's openfireData.username; a row matches only when that string equals the
	 * digits-only local number exactly.
	 */
	private HashMap<String, JSONObject> mRemoteContact = new HashMap<>();

	private String mUserName;

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on every resume and set as the action bar's custom view, so the back-button
		// listener is rebound each time.
		vTitleView = Config.getTitleView(getActivity(), this.getClass().getSimpleName(), 0);
		getActivity().getActionBar().setCustomView(vTitleView);

		aq_title = new AQuery(vTitleView);
		aq_title.id(R.id.iv_back).clicked(ocl);

	}


	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.iv_back:
					getActivity().onBackPressed();
					break;
			}
		}
	};

	private View.OnClickListener invite_ocl = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.iv_invite:
					// send message
					MContact contact = (MContact) view.getTag();
					// A null entry means the server did not return this number, and only then is
					// an SMS composed.
					JSONObject data = mRemoteContact.get(contact.phone);
					if(data==null){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.putExtra("address", contact.phone);
						// mUserName is "" if getUserName failed, so the message can lack a name;
						// the link ends with the current user's id.
						String msg = String.format(getString(R.string.personal_contact_invite_string), mUserName, MihuaerConfig.InviteLink + MihuaerConfig.getPersonalData().getUserid());
						intent.putExtra("sms_body", msg);
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
					}

					break;
				default:
					break;
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_contact_invite, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);


		// aq must exist before onActivityCreated, which uses it; onViewCreated runs earlier in the
		// fragment lifecycle.
		aq.id(R.id.et_query).getEditText().addTextChangedListener(textWatcher);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// init list view
		mListViewAdapter = new ListViewAdapter(getActivity(), 0, mDisplayContact);

		// The adapter is set before getLocalContacts because that method calls
		// notifyDataSetChanged on it.
		aq.id(R.id.lv_contact).adapter(mListViewAdapter);

		// load contact
		getLocalContacts();

		// get remote contact
		getContacts();

		// get user name
		mUserName = getUserName();
		Log.d(TAG, "user name: " + mUserName);
	}


	private void getLocalContacts() {
		ContentResolver cr = getActivity().getContentResolver();
		// Queries every contact; each row then costs a second query in getPhoneNumber.
		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
		                    null, null, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {

				String contactId =
						c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
				String cName =
						c.getString(c.getColumnIndex(
								ContactsContract.Contacts.DISPLAY_NAME));

				String cNumber = getPhoneNumber(contactId);

				// getPhoneNumber returns "" when no mobile number qualifies, so those contacts are
				// left out.
				if (!cNumber.isEmpty()) {
					Log.e(TAG, "adding local contact: " + cName + " " + cNumber);

					mContact.add(new MContact(cName, cNumber));
				}

				c.moveToNext();
			}

		}
		c.close();

		// show list
		aq.id(R.id.pb_loading).getView().setAlpha(0);
		// The progress bar is hidden by alpha, not by visibility, so it keeps its layout space.
		aq.id(R.id.lv_contact).getView().setAlpha(1);

		// The search box starts empty, so the first display shows every contact.
		mDisplayContact.addAll(mContact);

		mListViewAdapter.notifyDataSetChanged();

	}


	/**
	 * Returns the first TYPE_MOBILE number whose length equals Config.CHINA_PHONE_LENGTH. Longer
	 * numbers are stripped to digits first; with a length of 11, "138-0000-0000" (13 chars)
	 * becomes "13800000000" and is returned, while "+86 138 0000 0000" keeps 13 digits and is
	 * skipped. Shorter numbers are never altered and never match.
	 */
	public String getPhoneNumber(String id) {
		String number = "";
		ContentResolver cr = getActivity().getContentResolver();
		// The contact id is put straight into the selection string, not passed as a selection
		// argument.
		Cursor pCur = cr
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				       null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ " = " + id, null, null);
		while (pCur.moveToNext()) {
			number = pCur
					.getString(pCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			int type = pCur
					.getInt(pCur
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
			switch (type) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					// keep digits only, accept an 11-digit mobile number
					if (number.length() > Config.CHINA_PHONE_LENGTH) {
						number = number.replaceAll("[^\\d]", "");
					}
					if (number.length() == Config.CHINA_PHONE_LENGTH) {
						// The cursor is closed before the early return, since the close below is
						// skipped.
						pCur.close();
						return number;
					}
					break;
			}
		}
		pCur.close();
		return "";

	}

	private void getContacts() {


		String url = MihuaerConfig.APIHost + "User/getContactList";
		Map<String, Object> params = new HashMap<String, Object>();
		// An absent token is sent as "".
		SharedPreferences pref = this.getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
		String apiToken = pref.getString("api_token", "");
		params.put("api_token", apiToken);

		Log.e(TAG, "params: " + params.keySet());
		// The callback runs later, so rows first render as uninvited and redraw once
		// mRemoteContact is filled.
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				Log.e(TAG, "url: " + url);
				if (data != null) {

					try {
						Log.e(TAG, "data: " + data.toString(5));
						int err = data.getInt("error_code");
						// Any non-zero error_code leaves mRemoteContact empty, with no message to
						// the user.
						if (err == 0) {

							parseRemoteContactList(data);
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

	/* parse remote contact list, keyed by openfireData.username (phone number)
	 */
	private void parseRemoteContactList(JSONObject data) throws JSONException {
		// A missing field throws to the caller's catch; entries already put remain, but the
		// adapter is not notified.
		JSONArray array = data.getJSONArray("data");
		for (int i = 0; i < array.length(); ++i) {
			JSONObject obj = array.getJSONObject(i);
			String phone = obj.getJSONObject("openfireData").getString("username");
			// A repeated username overwrites the earlier entry.
			mRemoteContact.put(phone, obj);
		}

		mListViewAdapter.notifyDataSetChanged();

	}

	/**
	 * Decodes user_name from the first element of the stored registration JSON; a missing
	 * preference, an empty array or a bad field all end in the catch and return "".
	 */
	private String getUserName(){
		try {
			SharedPreferences pref = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
			String regRawData = pref.getString("reg_raw_data", "");
			JSONObject obj = new JSONObject(regRawData);
			JSONArray array = obj.getJSONArray("data");
			JSONObject o = array.getJSONObject(0);
			return URLDecoder.decode(o.getString("user_name"), "UTF-8");
		} catch (JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The resource id passed in is unused, because getView inflates its own layout.
	 */
	private class ListViewAdapter extends ArrayAdapter<MContact> {

		private LayoutInflater inflater;
		private AQuery aq;

		public ListViewAdapter(Context context, int resource, List<MContact> objects) {
			super(context, resource, objects);
			this.inflater = LayoutInflater.from(context);
			aq = new AQuery(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_personal_local_contact, container, false);
				// The listener is attached once per inflated view; the tag set on each bind tells
				// it which contact a recycled row holds.
				convertView.findViewById(R.id.iv_invite).setOnClickListener(invite_ocl);
			}
			aq.recycle(convertView);

			MContact mc = getItem(position);
			JSONObject remote = mRemoteContact.get(mc.phone);


			aq.id(R.id.tv_name).text(mc.name);
			// Each label's visibility is set on every bind because recycled rows keep the previous
			// contact's state.
			if(remote==null){
				aq.id(R.id.tv_phone).text(mc.phone);
				aq.id(R.id.tv_user_name).text("");
				aq.id(R.id.tv_friend).invisible();
				aq.id(R.id.tv_pending).invisible();
				aq.id(R.id.tv_request).invisible();
				aq.id(R.id.iv_invite).visible();
			}else {

				try {
					aq.id(R.id.tv_phone).text(remote.getJSONObject("openfireData").getString("username"));
					aq.id(R.id.tv_user_name).text(URLDecoder.decode(remote.getString("user_name"), "UTF-8"));
					int state =remote.getInt("state");
					switch (state){
						case Config.REQUEST_NONE:
							aq.id(R.id.tv_friend).invisible();
							aq.id(R.id.tv_pending).invisible();
							aq.id(R.id.tv_request).visible();
							break;
						case Config.REQUEST_SENT:
						case Config.REQUEST_RECEIVED:
							aq.id(R.id.tv_friend).invisible();
							aq.id(R.id.tv_pending).visible();
							aq.id(R.id.tv_request).invisible();

							break;
						case Config.REQUEST_FRIEND:
							aq.id(R.id.tv_friend).visible();
							aq.id(R.id.tv_pending).invisible();
							aq.id(R.id.tv_request).invisible();

							break;
					}
				} catch (JSONException | UnsupportedEncodingException e) {
					// A malformed entry blanks the row's text instead of showing partial data.
					e.printStackTrace();
					aq.id(R.id.tv_name).text("");
					aq.id(R.id.tv_phone).text("");
					aq.id(R.id.tv_user_name).text("");
				}

				// Contacts the server already knows can't be invited again.
				aq.id(R.id.iv_invite).gone();
			}
			aq.id(R.id.iv_invite).tag(mc);
			return convertView;
		}
	}


	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Rebuilds from the full list on every edit, so deleting characters widens the result
			// again.
			mDisplayContact.clear();
			if (s.length() == 0) {
				aq.id(R.id.ll_hint).visible();

				mDisplayContact.addAll(mContact);
			} else {
				// filter the list
				aq.id(R.id.ll_hint).invisible();
				for (MContact mc : mContact) {
					// Case-sensitive substring match on the display name only, not on the phone
					// number.
					if (mc.name.contains(s)) {
						mDisplayContact.add(mc);
					}
				}

			}
			mListViewAdapter.notifyDataSetChanged();
		}
	};

	private static class MContact {
		public String name;
		public String phone;

		public MContact(String name, String phone) {
			this.name = name;
			this.phone = phone;
		}
	}

}
