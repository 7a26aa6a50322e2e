/*
 * Collects a new user's screen name, gender and birthday during sign-up, then sends them to the
 * server and moves on to the detail-info step. Clicks on the rows all go through one listener,
 * ocl, which opens an edit dialog for each field. Each dialog writes its result into a label, and
 * the name and gender also go into the "pref_name" shared preferences. Pressing next checks the
 * labels, then calls updateInfo, which builds a request from the name label, the stored gender and
 * mBirthday. It then pushes FragmentLoginDetailInfo through the host activity's InterfaceMain.
 */
package com.renrono.mihuaer.login;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.TextLengthWatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLoginBasicInfo extends Fragment {
	private static final String TAG = FragmentLoginBasicInfo.class
			.getSimpleName();

	/**
	 * Host activity as InterfaceMain, set in onActivityCreated. It supplies the API token and
	 * shows the next fragment, so it is null before that callback.
	 */
	private InterfaceMain mCallback;
	private AQuery aq;
	/**
	 * The name, gender and age labels are cached in onViewCreated, and the next-button checks read
	 * them directly.
	 */
	private TextView tv_screenname;
	private TextView tv_gender;
	private TextView tv_age;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login_basic_info, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		// Every clickable row shares the single listener ocl, which dispatches on the view id.
		aq.id(R.id.iv_back).clicked(ocl);
		aq.id(R.id.ll_screenname).clicked(ocl);
		aq.id(R.id.ll_gender).clicked(ocl);
		aq.id(R.id.ll_age).clicked(ocl);
		// With skip hidden, tv_next is the only way forward from this screen, and it validates
		// first.
		aq.id(R.id.tv_skip).visibility(View.INVISIBLE);
		aq.id(R.id.tv_next).clicked(ocl);

		tv_screenname = aq.id(R.id.tv_screenname).getTextView();
		tv_gender = aq.id(R.id.tv_gender).getTextView();
		tv_age = aq.id(R.id.tv_age).getTextView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// A host that does not implement InterfaceMain fails here with a RuntimeException
			// instead of a later ClassCastException.
			mCallback = (InterfaceMain) getActivity();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException(
					"Hosting Activity must implement InterfaceMain");
		}
	}

	// The invite id from FragmentLoginSetPassword goes on in the arguments.
	private void showDetailInfo() {
		Fragment fragment = new FragmentLoginDetailInfo();
		// Hands this fragment's own arguments Bundle to the next fragment unchanged.
		fragment.setArguments(getArguments());
		mCallback.showFullFragment(fragment, FragmentLoginDetailInfo.class.getSimpleName());
	}

	private void showScreenNameEditDialog(String original) {
		final String input = original;
		final View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_personal_text_input, null, false);
		final EditText et_input = (EditText) view.findViewById(R.id.et_input);
		et_input.setText(input);
		// Puts the cursor after the prefilled text so typing appends.
		et_input.setSelection(input.length());
		et_input.addTextChangedListener(new TextLengthWatcher(16));

		new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(R.string.dialog_title_screen_name)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String screenName = et_input.getText().toString();
								// On an empty name the dialog reopens with the original value, so
								// the empty entry is dropped and the old name shown again.
								if (screenName.isEmpty()) {
									Toast.makeText(getActivity(), R.string.toast_empty_screen_name, Toast.LENGTH_SHORT).show();
									showScreenNameEditDialog(input);
								} else {
									aq.id(R.id.tv_screenname).text(screenName);
									// Stored as reg_name, but updateInfo sends the label's text
									// rather than this preference.
									getActivity()
											.getSharedPreferences(
													"pref_name", Context.MODE_PRIVATE)
											.edit()
											.putString("reg_name", screenName)
											.commit();
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	private void showAgeEditDialog(String original) {
		final String input = original;
		final View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_personal_number_input, null, false);
		final EditText et_input = (EditText) view.findViewById(R.id.et_input);
		et_input.setText(input);
		et_input.setSelection(input.length());

		new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(R.string.dialog_title_age)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String age = et_input.getText().toString();
								if (age.isEmpty()) {
									Toast.makeText(getActivity(), R.string.toast_empty_age, Toast.LENGTH_SHORT).show();
									showAgeEditDialog(input);
								} else {
									aq.id(R.id.tv_age).text(age);
									getActivity()
											.getSharedPreferences(
													"pref_name", Context.MODE_PRIVATE)
											.edit()
											.putString("reg_age", age)
											.commit();
								}
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	private void showGenderOptionDialog() {
		// The array order fixes the stored gender code: male is index 0, female index 1.
		final String[] gender = {
				getString(R.string.login_gender_male),
				getString(R.string.login_gender_female)
		};
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_gender)
				.setItems(gender, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						tv_gender.setText(gender[which]);
						getActivity()
								.getSharedPreferences(
										"pref_name", Context.MODE_PRIVATE)
								.edit()
								.putInt("reg_gender", which + 1)
								.commit();
					}
				}).show();
	}

	/**
	 * Chosen birthday as "yyyy-MM-dd", or empty when none is set; empty keeps the birthday out of
	 * the update request.
	 */
	private String mBirthday = "";
	private void showAgeEditDialog() {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		final Calendar cal = Calendar.getInstance();
		final int now = cal.get(Calendar.YEAR);
		int year = now;
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);

		// Parsing the empty initial value throws ParseException, so the picker opens on today's
		// date; after a valid pick it reopens on that date.
		try {
			Date date = format.parse(mBirthday);
			cal.setTime(date);
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DATE);
		} catch (ParseException e) {
			e.printStackTrace();
		} finally {
			cal.get(Calendar.YEAR);
			cal.get(Calendar.MONTH);
			cal.get(Calendar.DATE);
		}

		final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						// Age uses years only: a birth year 25 below the current year shows 25
						// even if the birthday has not yet come this year.
						int age = now - year;
						// A negative age shows the unknown label and clears mBirthday, so no
						// birthday is sent.
						if (age < 0) {
							aq.id(R.id.tv_age).text(R.string.personal_unknown);
							mBirthday = "";
						} else {
							aq.id(R.id.tv_age).text(Integer.toString(age));
							// cal was set to the picked day above, so this formats exactly that
							// date.
							mBirthday = format.format(cal.getTime());
						}
					}
				}, year, month, day);
		// Limits the picker to today or earlier.
		dialog.getDatePicker().setMaxDate(new Date().getTime());
		dialog.show();
	}

	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
			case R.id.ll_screenname:
				showScreenNameEditDialog(aq.id(R.id.tv_screenname).getTextView()
						.getText().toString());
				break;
			case R.id.ll_gender:
				showGenderOptionDialog();
				break;
			case R.id.ll_age:
				// Uses the no-argument date-picker version, not the number-input dialog.
				showAgeEditDialog();
				break;
			case R.id.tv_skip:
				showDetailInfo();
				break;
			case R.id.tv_next:
				// An empty name shows a message and breaks out, so nothing is sent and the page
				// stays.
				if (tv_screenname.getText().length() == 0) {
					new AlertDialog.Builder(getActivity())
							.setMessage(
									getString(R.string.dialog_title_screen_name))
							.setNeutralButton(android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
					break;
				} else if (tv_gender.getText().toString()
						.compareTo(getString(R.string.male)) != 0
						&& tv_gender.getText().toString()
								.compareTo(getString(R.string.female)) != 0) {
					// Reached when the gender label matches neither the R.string.male nor the
					// R.string.female text; next is blocked the same way.
					new AlertDialog.Builder(getActivity())
					.setMessage(
							getString(R.string.dialog_title_gender))
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {

								}
							}).show();
					break;
				}
				updateInfo();
				// continue to the detail info page without waiting for the update
				showDetailInfo();
				break;
			default:
				break;
			}
		}
	};

	private void updateInfo() {
		String url = MihuaerConfig.APIHost + "User/modifyPersonalInfo";
		Map<String, String> params = new HashMap<String, String>();
		// The token comes from the host, so this needs onActivityCreated to have run.
		params.put("api_token", mCallback.getToken());
		try {
			// The label holds the name as typed; the server keeps it URL-encoded.
			params.put("user_name", URLEncoder.encode(tv_screenname.getText().toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Gender is read from preferences, not the label, defaulting to 1 if the dialog was never
		// used.
		params.put("sex", Integer.toString(getActivity()
				.getSharedPreferences("pref_name", Context.MODE_PRIVATE).getInt(
						"reg_gender", 1)));
		// Birthday is sent only once a valid date has been picked.
		if (!mBirthday.isEmpty())
			params.put("birthday", mBirthday);

		// The request runs asynchronously through AQuery with the params map. The callback only
		// logs, and a failed update is not shown to the user.
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				if (data != null) {
					try {
						Log.e(TAG, "data: " + data.toString(5));
						// error_code 0 means success. A missing key throws JSONException, which is
						// caught and printed.
						int code = data.getInt("error_code");
						if (code == 0) {
							Log.e(TAG, "update success");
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
}
