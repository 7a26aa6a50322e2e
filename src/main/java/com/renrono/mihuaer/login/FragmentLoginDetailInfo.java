/*
 * Collects optional profile details after sign-up (signature, height, weight, salary, location,
 * occupation, relationship status, smoking and drinking) and posts them to the server when the
 * user finishes. One shared click listener sends each row tap to its own dialog. Free-text answers
 * go straight into their labels. List choices also store a code in an int field that starts at -1.
 * updateInfo later reads those labels and fields to build the request. Skip and finish both open
 * the main activity, carry over the invite id, and close the host activity, which must implement
 * InterfaceMain for its API token.
 */
package com.renrono.mihuaer.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainActivity;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.TextLengthWatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLoginDetailInfo extends Fragment {

	private static final String TAG = FragmentLoginDetailInfo.class.getSimpleName();
	/**
	 * Set by casting the host activity in onActivityCreated; updateInfo uses it to get the token
	 * sent as api_token.
	 */
	private InterfaceMain mCallback;
	/**
	 * Bound to the fragment's root view in onViewCreated, so it is null until then. It looks up
	 * labels by id and also sends the update request.
	 */
	private AQuery aq;
	/**
	 * A single listener for every clickable row and button, chosen by view id; an id with no case
	 * here does nothing.
	 */
	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
			// Skip leaves without calling updateInfo, so any choices made on this screen are not
			// sent.
			case R.id.tv_skip:
				Intent intent = new Intent(getActivity(), MihuaerMainActivity.class);
				putInviteTargetId(intent);
				getActivity().startActivity(intent);
				getActivity().finish();
				// Called right after finish so the switch to the main screen fades instead of
				// using the default transition.
				getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				break;
			case R.id.ll_signature:
				// The label holds plain text, which goes into the editor as it is.
				showSignatureEditDialog(aq.id(R.id.tv_signature).getTextView().getText().toString());
				break;
			case R.id.ll_height:
				// Fallback start value: a blank or non-numeric label makes Integer.valueOf throw,
				// the exception is swallowed, and the picker opens at 160.
				int height = 160;
				try {
					height = Integer.valueOf(aq.id(R.id.tv_height).getText().toString());
				} catch (NumberFormatException e) {
				}
				showHeightPicker(height);
				break;
			case R.id.ll_weight:
				showWeightEditDialog(aq.id(R.id.tv_weight).getTextView().getText().toString());
				break;
			case R.id.ll_salary:
				showSalaryOption();
				break;
			case R.id.ll_location:
				showLocationEditDialog();
				break;
			case R.id.ll_occupation:
				showOccupationOptionDialog();
				break;
			case R.id.ll_relationship_status:
				showRelationshipStatusOption();
				break;
			case R.id.ll_smoking_habit:
				showSmokingHabitOption();
				break;
			case R.id.ll_drinking_habit:
				showDrinkingHabitOption();
				break;
			// updateInfo only starts an asynchronous request. The activity is finished straight
			// after, without waiting for the reply.
			case R.id.tv_finish:
				updateInfo();
				Intent mainActIntent = new Intent(getActivity(), MihuaerMainActivity.class);
				putInviteTargetId(mainActIntent);
				getActivity().startActivity(mainActIntent);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * -1 means nothing has been picked yet. mRegionId holds the region_id read from the region
	 * JSON, while the other codes hold the row index chosen in their list dialog.
	 */
	private int mRegionId = -1;
	private int mSalaryRange = -1;
	private int mOccupationCode = -1;
	private int mRelationshipCode = -1;
	private int mSmokeCode = -1;
	private int mDrinkingCode = -1;
	/**
	 * The province is kept between the two location dialogs so the district step can build the
	 * "province district" label.
	 */
	private String mSelectedProvince;
	private String mSelectedDistrict;
	/**
	 * Label references are cached in onViewCreated so updateInfo can read the current values
	 * without looking them up again.
	 */
	private TextView tv_signature;
	private TextView tv_height;
	private TextView tv_weight;
	private TextView tv_salary;
	private TextView tv_location;
	private TextView tv_occupation;
	private TextView tv_relationship_status;
	private TextView tv_smoking_habit;
	private TextView tv_drinking_habit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login_detail_info, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		aq.id(R.id.iv_back).clicked(ocl);
		aq.id(R.id.tv_skip).clicked(ocl);
		aq.id(R.id.ll_signature).clicked(ocl);
		aq.id(R.id.ll_height).clicked(ocl);
		aq.id(R.id.ll_weight).clicked(ocl);
		aq.id(R.id.ll_salary).clicked(ocl);
		aq.id(R.id.ll_location).clicked(ocl);
		aq.id(R.id.ll_occupation).clicked(ocl);
		aq.id(R.id.ll_relationship_status).clicked(ocl);
		aq.id(R.id.ll_smoking_habit).clicked(ocl);
		aq.id(R.id.ll_drinking_habit).clicked(ocl);
		aq.id(R.id.tv_finish).clicked(ocl);
		tv_signature = aq.id(R.id.tv_signature).getTextView();
		tv_height = aq.id(R.id.tv_height).getTextView();
		tv_weight = aq.id(R.id.tv_weight).getTextView();
		tv_salary = aq.id(R.id.tv_salary).getTextView();
		tv_location = aq.id(R.id.tv_location).getTextView();
		tv_occupation = aq.id(R.id.tv_occupation).getTextView();
		tv_relationship_status = aq.id(R.id.tv_relationship_status).getTextView();
		tv_smoking_habit = aq.id(R.id.tv_smoking_habit).getTextView();
		tv_drinking_habit = aq.id(R.id.tv_drinking_habit).getTextView();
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

	// Hands on the invite id that came through the registration, as FragmentLoginPhone does.
	private void putInviteTargetId(Intent intent) {
		// The extra is added only when arguments exist and contain strTargetId; otherwise the
		// intent is left unchanged.
		if (getArguments() != null && getArguments().getString("strTargetId") != null) {
			intent.putExtra("inviteTargetId", getArguments().getString("strTargetId"));
		}
	}

	/**
	 * Opens a text dialog filled with the current signature, with a TextLengthWatcher built with
	 * 60 attached to the input.
	 */
	private void showSignatureEditDialog(final String original) {
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		final View view = layoutInflater.inflate(R.layout.dialog_personal_text_input, null, false);
		final EditText et_input = (EditText) view.findViewById(R.id.et_input);
		et_input.addTextChangedListener(new TextLengthWatcher(60));
		et_input.setText(original);
		// Places the cursor after the existing text so typing continues from the end.
		et_input.setSelection(original.length());
		new AlertDialog.Builder(getActivity()).setView(view).setTitle(R.string.dialog_title_signature).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String signature = null;
				try {
					// Encoding keeps an empty input empty, which triggers the re-prompt below. Any
					// other text is decoded straight back before display, so the label shows
					// exactly what was typed.
					signature = URLEncoder.encode(et_input.getText().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (signature.isEmpty()) {
					Toast.makeText(getActivity(), R.string.toast_empty_signature, Toast.LENGTH_SHORT).show();
					// Opens a new dialog with the earlier value, not the rejected input. This
					// repeats until the user enters text or cancels.
					showSignatureEditDialog(original);
				} else {
					try {
						aq.id(R.id.tv_signature).text(URLDecoder.decode(signature, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * The picker covers 140 to 199 and starts at the value parsed from the label, or at the 160
	 * fallback.
	 */
	private void showHeightPicker(int height) {
		final NumberPicker picker = new NumberPicker(getActivity());
		picker.setMinValue(140);
		picker.setMaxValue(199);
		picker.setValue(height);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_height).setView(picker).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int height = picker.getValue();
				// The value is written as a plain integer string, which the ll_height handler can
				// parse back on the next open.
				aq.id(R.id.tv_height).text(Integer.toString(height));
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * Works like the signature dialog, but without a length watcher or encoding: the entered text
	 * goes into the label as typed.
	 */
	private void showWeightEditDialog(final String original) {
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		final View view = layoutInflater.inflate(R.layout.dialog_personal_number_input, null, false);
		final EditText et_input = (EditText) view.findViewById(R.id.et_input);
		et_input.setText(original);
		et_input.setSelection(original.length());
		new AlertDialog.Builder(getActivity()).setView(view).setTitle(R.string.dialog_title_weight).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String weight = et_input.getText().toString();
				if (weight.isEmpty()) {
					Toast.makeText(getActivity(), R.string.toast_empty_weight, Toast.LENGTH_SHORT).show();
					// An empty entry shows a toast and reopens the dialog with the previous
					// weight, so the label never becomes blank through this path.
					showWeightEditDialog(original);
				} else {
					aq.id(R.id.tv_weight).text(weight);
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * Shows the salary array as a list and saves the row index as the salary code.
	 */
	private void showSalaryOption() {
		final String[] salary = getResources().getStringArray(R.array.personal_salary);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_salary).setItems(salary, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Row 0 hides the tv_yuan label next to the salary, and any other row shows it.
				// For example, picking row 3 shows tv_yuan and sets mSalaryRange to 3.
				if (which == 0) {
					aq.id(R.id.tv_yuan).invisible();
				} else {
					aq.id(R.id.tv_yuan).visible();
				}
				aq.id(R.id.tv_salary).text(salary[which]);
				mSalaryRange = which;
			}
		}).show();
	}

	/**
	 * Builds a two-step province and district picker from the "region_list" JSON stored in the
	 * "pref_name" preferences. The JSON has a data array whose entries hold province and a regions
	 * array of region_name and region_id. If the preference is missing, parsing the empty default
	 * throws JSONException, which is caught, and no dialog appears.
	 */
	private void showLocationEditDialog() {
		try {
			String rawString = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE).getString("region_list", "");
			JSONObject json = new JSONObject(rawString);
			final JSONArray array = json.getJSONArray("data");
			final String[] province = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				province[i] = array.getJSONObject(i).getString("province");
			}
			new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_province).setItems(province, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The province is saved as soon as it is tapped, but the label and mRegionId
					// change only after a district is picked. Cancelling the district list
					// therefore leaves the previous location in place.
					mSelectedProvince = province[which];
					try {
						final JSONArray region = array.getJSONObject(which).getJSONArray("regions");
						final String[] district = new String[region.length()];
						final int[] districtId = new int[region.length()];
						for (int i = 0; i < region.length(); i++) {
							district[i] = region.getJSONObject(i).getString("region_name");
							// District names and ids are parallel arrays, so the district row
							// index picks the matching region_id.
							districtId[i] = region.getJSONObject(i).getInt("region_id");
						}
						new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_district).setItems(district, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mSelectedDistrict = district[which];
								tv_location.setText(mSelectedProvince + " " + mSelectedDistrict);
								mRegionId = districtId[which];
							}
						}).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the chosen row index as the occupation code sent by updateInfo.
	 */
	private void showOccupationOptionDialog() {
		final String[] occupation = getResources().getStringArray(R.array.personal_occupation);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_salary).setItems(occupation, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				aq.id(R.id.tv_occupation).text(occupation[which]);
				mOccupationCode = which;
			}
		}).show();
	}

	/**
	 * Stores the chosen row index as the relationship code.
	 */
	private void showRelationshipStatusOption() {
		final String[] relationship = getResources().getStringArray(R.array.personal_relationship);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_relationship_status).setItems(relationship, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				aq.id(R.id.tv_relationship_status).text(relationship[which]);
				mRelationshipCode = which;
			}
		}).show();
	}

	/**
	 * Stores the chosen row index as the smoke code.
	 */
	private void showSmokingHabitOption() {
		final String[] smoking = getResources().getStringArray(R.array.personal_smoking);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_smoking_habit).setItems(smoking, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				aq.id(R.id.tv_smoking_habit).text(smoking[which]);
				mSmokeCode = which;
			}
		}).show();
	}

	/**
	 * Stores the chosen row index as the drinking code.
	 */
	private void showDrinkingHabitOption() {
		final String[] drinking = getResources().getStringArray(R.array.personal_drinking);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_drinking_habit).setItems(drinking, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				aq.id(R.id.tv_drinking_habit).text(drinking[which]);
				mDrinkingCode = which;
			}
		}).show();
	}

	/**
	 * Sends the collected fields to User/modifyPersonalInfo. Signature, height and weight are sent
	 * only when their labels are non-empty, and region_id only when a district was picked. Salary,
	 * occupation, relationship, smoke and drinking fall back to 0 when nothing was chosen.
	 */
	private void updateInfo() {
		String url = MihuaerConfig.APIHost + "User/modifyPersonalInfo";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("api_token", mCallback.getToken());

		if (tv_signature.getText().length() > 0) {
			try {
				// The signature is percent-encoded as UTF-8 before it is put into the parameters.
				params.put("sign", URLEncoder.encode(tv_signature.getText().toString(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (tv_height.getText().length() > 0) {
			params.put("height", tv_height.getText().toString());
		}
		if (tv_weight.getText().length() > 0) {
			params.put("weight", tv_weight.getText().toString());
		}
		if (mSalaryRange != -1) {
			params.put("salary", mSalaryRange);
		} else {
			params.put("salary", "0");
		}
		if (mRegionId != -1) {
			params.put("region_id", mRegionId);
		}
		if (mOccupationCode != -1) {
			params.put("occupation", mOccupationCode);
		} else {
			params.put("occupation", "0");
		}
		if (mRelationshipCode != -1) {
			params.put("relationship", mRelationshipCode);
		} else {
			params.put("relationship", 0);
		}
		if (mSmokeCode != -1) {
			params.put("smoke", mSmokeCode);
		} else {
			params.put("smoke", "0");
		}
		if (mDrinkingCode != -1) {
			params.put("drinking", mDrinkingCode);
		} else {
			params.put("drinking", "0");
		}

		// The reply only goes to the log: error_code 0 is logged as success, and other codes,
		// parse errors and a null response show nothing to the user.
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				if (data != null) {
					try {
						// toString(5) pretty-prints the JSON with an indent of five spaces per
						// level for the log.
						Log.e(TAG, "data: " + data.toString(5));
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
