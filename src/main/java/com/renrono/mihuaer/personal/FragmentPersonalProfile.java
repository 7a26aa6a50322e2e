/*
 * Shows and edits the user's profile. onCreate reads the profile JSON from the arguments, and
 * onActivityCreated binds the host as InterfaceMain and fills the labels through
 * displayPersonalInfo. Row taps go through the shared listener ocl to one dialog per field. Each
 * dialog updates its label at once and passes only the changed field to updateInfo, which adds the
 * host's token and posts it to the server. The avatar path runs from the import choice to the
 * camera or gallery, back through onActivityResult, then to uploadImage; on success
 * uploadProfilePicPath links the returned resource id to the user.
 */
package com.renrono.mihuaer.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.InterfaceMain;
import com.renrono.mihuar.util.TextLengthWatcher;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPersonalProfile extends Fragment {
	/**
	 * Bound to the fragment's root view in onViewCreated; every dialog and callback looks up its
	 * labels through it, so it must exist before displayPersonalInfo runs.
	 */
	private AQuery aq;
	/**
	 * Wraps the custom action-bar title view, which onResume rebuilds each time the fragment
	 * resumes.
	 */
	private AQuery aq_title;
	private View vTitleView;
	/**
	 * Created just before each uploadImage call and dismissed only in uploadProfilePicPath when
	 * the server reports error_code 0.
	 */
	private ProgressDialog uploadProgress;
	/**
	 * Supplies the api_token for every request; set in onActivityCreated from the hosting
	 * activity.
	 */
	private InterfaceMain mCallback;
	/**
	 * Parsed from the "my_profile_json" argument and stays null if that argument is absent or is
	 * not valid JSON; displayPersonalInfo reads it, and showAgeEditDialog also writes the new
	 * birthday back into it.
	 */
	private JSONObject mProfile;
	
	/**
	 * Set by the first (province) level of the location dialog and joined with the district name
	 * when the location label is built.
	 */
	private String mSelectedProvince;
	private String mSelectedDistrict;
	
	private static final String TAG =  FragmentPersonalProfile.class.getSimpleName();
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The title view is rebuilt and its back arrow rewired on every resume; ocl turns the back
		// tap into onBackPressed.
		vTitleView = Config.getTitleView(getActivity(), this.getClass().getSimpleName(), 0);
		getActivity().getActionBar().setCustomView(vTitleView);
		aq_title = new AQuery(vTitleView);
		aq_title.id(R.id.iv_back).clicked(ocl);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		Bundle args = getArguments();
		// Without the argument, mProfile stays null; a parse failure is only logged.
		if(args != null && args.containsKey("my_profile_json")) {
			try {
				mProfile = new JSONObject(args.getString("my_profile_json"));
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, "did not receive profile json String");
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_personal_profile, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// All rows share the one listener ocl, which dispatches on view id; the avatar shows a
		// placeholder drawable until displayPersonalInfo loads the stored photo.
		aq = new AQuery(view);
		aq.id(R.id.ll_avatar).clicked(ocl);
		aq.id(R.id.iv_avatar).image(R.drawable.ic_singup_logo).clicked(ocl);
		aq.id(R.id.ll_phone).clicked(ocl);
		aq.id(R.id.ll_screenname).clicked(ocl);
		aq.id(R.id.ll_gender).clicked(ocl);
		aq.id(R.id.ll_age).clicked(ocl);
		aq.id(R.id.ll_height).clicked(ocl);
		aq.id(R.id.ll_weight).clicked(ocl);
		aq.id(R.id.ll_salary).clicked(ocl);
		aq.id(R.id.ll_location).clicked(ocl);
		aq.id(R.id.ll_occupation).clicked(ocl);
		aq.id(R.id.ll_relationship_status).clicked(ocl);
		aq.id(R.id.ll_smoking_habit).clicked(ocl);
		aq.id(R.id.ll_drinking_habit).clicked(ocl);
		aq.id(R.id.ll_signature).clicked(ocl);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// A host that does not implement InterfaceMain fails here with a RuntimeException,
			// since no request can be sent without its token.
			mCallback = (InterfaceMain)getActivity();
		} catch(ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException("Hosting Activity must implement InterfaceMain");
		}
		// Runs after onViewCreated in the fragment lifecycle, so aq is already bound to the views
		// being filled.
		displayPersonalInfo();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK) {
			// The request codes must match the ones passed to startActivityForResult in
			// launchCamera and launchGallery. Any other code, or a result other than RESULT_OK, is
			// ignored.
			if(requestCode == Config.REQUEST_CAMERA) { // launched from camera
				// Rebuilds the same DCIM/temp.jpg path that launchCamera passed as EXTRA_OUTPUT;
				// the photo is read from that file rather than from the result Intent.
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
				if(!dir.exists()) dir.mkdirs();
				File file = new File(dir.getAbsolutePath(), "temp.jpg");
				uploadProgress = new ProgressDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				uploadProgress.setMessage(getString(R.string.dialog_title_image_import));
				uploadProgress.show();
				uploadImage(file);
			} else if(requestCode == Config.REQUEST_GALLERY) { // launched from gallery
				handleGalleryResult(data);
			}
		}
	}
	
	/**
	 * The position picked in the list follows the order of the image_import_option array: 0 opens
	 * the gallery, 1 the camera.
	 */
	private void showImageImportOption() {
		final String[] items = getActivity().getResources().getStringArray(R.array.image_import_option);
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_image_import)
			.setItems(items, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					switch(which) {
					case 0: // gallery
						launchGallery();
						break;
					case 1: // camera
						launchCamera();
						break;
					}
				}
			})
			.show();
	}
	
	private void showFullScreenAvatar() {
		try {
			// Nothing is shown when the avatar has no drawable; a drawable that is not a
			// BitmapDrawable fails the cast, which is caught and only printed.
			Drawable dr = aq.id(R.id.iv_avatar).getImageView().getDrawable();
			if(dr != null) {
				BitmapDrawable bd = (BitmapDrawable) dr;
				Bitmap bmp = bd.getBitmap();
				
				FragmentImageDisplay fid = new FragmentImageDisplay(bmp);
				fid.show(getActivity().getSupportFragmentManager(),
						FragmentImageDisplay.class.getSimpleName());
			}
		} catch(ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The length watcher gets 16. An empty entry shows a toast and reopens the dialog with the
	 * original text, so an empty name is never sent. The label changes before the server replies
	 * and is not reverted if the request fails.
	 */
	private void showScreenNameEditDialog(String init_text) {
		final String original = init_text;
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.dialog_personal_text_input, null, false);
		final EditText et_input = (EditText)v.findViewById(R.id.et_input);
		et_input.setText(original);
		et_input.setSelection(original.length());
		et_input.addTextChangedListener(new TextLengthWatcher(16));
		
		new AlertDialog.Builder(getActivity())
			.setView(v)
			.setTitle(R.string.dialog_title_screen_name)
			.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The typed text is taken as typed and URL-encoded before sending, and
					// displayPersonalInfo decodes it for display.
					String screenname = et_input.getText().toString();
					if(screenname.isEmpty()) {
						Toast.makeText(getActivity(), R.string.toast_empty_screen_name, Toast.LENGTH_SHORT).show();
						showScreenNameEditDialog(original);
					} else {
						aq.id(R.id.tv_screenname).text(screenname);
						Map<String, Object> param = new HashMap<String, Object>();
						try {
							// UTF-8 is always supported by Java, so the catch is not reached in
							// practice; the encoded name is what the server stores.
							param.put("user_name", URLEncoder.encode(screenname, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						updateInfo(param);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			})
			.show();
	}
	
	private void showGenderOptionDialog() {
		final String[] gender = new String[] {
				getString(R.string.login_gender_male),
				getString(R.string.login_gender_female)
		};
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_gender)
			.setItems(gender, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					aq.id(R.id.tv_gender).text(gender[which]);
					// The first item (male) is sent and stored as 1 and the second as 2. The value
					// is also kept under "reg_gender" in preferences, and displayPersonalInfo
					// compares the server's "sex" against Config.GENDER_MALE.
					SharedPreferences pref = getActivity().getSharedPreferences("pref_name", Activity.MODE_PRIVATE);
					pref.edit().putInt("reg_gender", which + 1).commit();
					
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("sex", which + 1);
					updateInfo(param);
				}
			})
			.show();
	}
	
	private void showAgeEditDialog() {
		// cal starts at the current time. If the stored birthday is missing or unparsable, the
		// exception is only printed and the finally block still reads cal, so the picker opens on
		// today. For "1990-05-17" it opens with year 1990, month 4 (Calendar months start at 0)
		// and day 17.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		final Calendar cal = Calendar.getInstance();
		final int now = cal.get(Calendar.YEAR);
		int year, month, day;
		try {
			String birthday = mProfile.getString("birthday");
			Date date = format.parse(birthday);
			cal.setTime(date);
		} catch (JSONException | ParseException e) {
			e.printStackTrace();
		} finally {
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
		}
		final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// The shared cal is overwritten with the picked date, and format turns it
						// back into the "yyyy-MM-dd" form the server uses.
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, monthOfYear);
						cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						
						String birthday = format.format(cal.getTime());
						
						try {
							// Picking the same date as the stored one returns before any request.
							// If "birthday" is missing, getString throws, the put is skipped, and
							// the update is still sent below.
							if(mProfile.getString("birthday").equals(birthday)) return;
							mProfile.put("birthday", birthday);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// Only the years are subtracted, so a birth year ten years before the
						// current one shows 10 whatever the month and day. When the result is
						// negative, no request is sent, although mProfile already holds the new
						// date.
						int age = now - year;
						if(age < 0) {
							aq.id(R.id.tv_age).text(R.string.personal_unknown);
						} else {
							aq.id(R.id.tv_age).text(Integer.toString(age));
							Map<String, Object> param = new HashMap<String, Object>();
							param.put("birthday", birthday);
							updateInfo(param);
						}
					}
				}, year, month, day);
		// Keeps picks at or before today.
		dialog.getDatePicker().setMaxDate(new Date().getTime());
		dialog.show();
	}
	
	/**
	 * The range is 140 to 199. ocl passes 160 when the height label does not parse as an integer.
	 */
	private void showHeightPicker(int height) {
		final NumberPicker picker = new NumberPicker(getActivity());
		picker.setMinValue(140);
		picker.setMaxValue(199);
		picker.setValue(height);
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_height)
			.setView(picker)
			.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int height = picker.getValue();
					aq.id(R.id.tv_height).text(Integer.toString(height));
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("height", height);
					updateInfo(param);
				}
			})
			.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			})
			.show();
	}
	
	/**
	 * Uses the number-input layout with a length watcher given 3. An empty entry reopens the
	 * dialog with the original text, and the typed string is sent as is without parsing.
	 */
	private void showWeightEditDialog(String weight) {
		final String original = weight;
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View v = inflater.inflate(R.layout.dialog_personal_number_input, null, false);
		final EditText et_input = (EditText)v.findViewById(R.id.et_input);
		et_input.setText(original);
		et_input.setSelection(original.length());
		et_input.addTextChangedListener(new TextLengthWatcher(3));
		
		new AlertDialog.Builder(getActivity())
			.setView(v)
			.setTitle(R.string.dialog_title_weight)
			.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String weight = et_input.getText().toString();
					if(weight.isEmpty()) {
						Toast.makeText(getActivity(), R.string.toast_empty_weight, Toast.LENGTH_SHORT).show();
						showWeightEditDialog(original);
					} else {
						aq.id(R.id.tv_weight).text(weight);
						Map<String, Object> param = new HashMap<String, Object>();
						param.put("weight", weight);
						updateInfo(param);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			})
			.show();
	}
	
	/**
	 * The list position itself is the salary value sent. Position 0 hides the yuan unit label and
	 * the others show it. displayPersonalInfo indexes the same array with the server value, so the
	 * array order must match the server's codes.
	 */
	private void showSalaryOption() {
		final String[] salary = getResources().getStringArray(R.array.personal_salary);
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_salary)
			.setItems(salary, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(which == 0) aq.id(R.id.tv_yuan).invisible();
					else aq.id(R.id.tv_yuan).visible();
					aq.id(R.id.tv_salary).text(salary[which]);
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("salary", which);
					updateInfo(param);
				}
			})
			.show();
	}
	
	/**
	 * The region list comes from the "region_list" preference, which is expected to hold a "data"
	 * array of provinces, each with "province" and a "regions" array of region_name and region_id.
	 * A missing preference gives "", which fails to parse; the JSONException is only printed and
	 * no dialog opens.
	 */
	private void showLocationOptionDialog() {
		try {
			String region_list_json = getActivity().getSharedPreferences("pref_name", Activity.MODE_PRIVATE)
					.getString("region_list", "");
			final JSONArray array = new JSONObject(region_list_json).getJSONArray("data");
			final String[] province = new String[array.length()];
			for(int i=0; i<array.length(); i++) {
				province[i] = array.getJSONObject(i).getString("province");
			}
			new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_province)
				.setItems(province, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The province dialog only records the name and opens a second list for
						// that province's districts; only the district's region_id is sent. For
						// example, province position 2 then district position 0 sends
						// data[2].regions[0].region_id.
						FragmentPersonalProfile.this.mSelectedProvince = province[which];
						try {
							JSONArray jaDistrict = array.getJSONObject(which).getJSONArray("regions");
							final String[] district = new String[jaDistrict.length()];
							final int[] districtId = new int[jaDistrict.length()];
							for(int i=0; i<jaDistrict.length(); i++) {
								district[i] = jaDistrict.getJSONObject(i).getString("region_name");
								districtId[i] = jaDistrict.getJSONObject(i).getInt("region_id");
							}
							new AlertDialog.Builder(getActivity())
								.setTitle(R.string.dialog_title_district)
								.setItems(district, new Dialog.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										FragmentPersonalProfile.this.mSelectedDistrict = district[which];
										aq.id(R.id.tv_location).text(
												FragmentPersonalProfile.this.mSelectedProvince + " "
												+ FragmentPersonalProfile.this.mSelectedDistrict);
										Map<String, Object> param = new HashMap<String, Object>();
										param.put("region_id", districtId[which]);
										updateInfo(param);
									}
								})
								.show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			}).show();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * As with salary, the list position is the value sent as "occupation", and displayPersonalInfo
	 * maps it back through the same array.
	 */
	private void showOccupationOptionDialog() {
		final String[] occupation = getResources().getStringArray(R.array.personal_occupation);
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_salary)
			.setItems(occupation, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					aq.id(R.id.tv_occupation).text(occupation[which]);
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("occupation", which);
					updateInfo(param);
				}
			})
			.show();
	}
	
	/**
	 * Sends the list position as "relationship"; displayPersonalInfo indexes the same array with
	 * the stored value.
	 */
	private void showRelationshipStatusOption() {
		final String[] relationship = getResources().getStringArray(R.array.personal_relationship);
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_relationship_status)
			.setItems(relationship, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					aq.id(R.id.tv_relationship_status).text(relationship[which]);
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("relationship", which);
					updateInfo(param);
				}
			})
			.show();
	}
	
	/**
	 * Sends the list position as "smoke"; on display, a stored "y" or "n" is also mapped to
	 * positions 2 and 1.
	 */
	private void showSmokingHabitOption() {
		final String[] smoking = getResources().getStringArray(R.array.personal_smoking);
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_smoking_habit)
			.setItems(smoking, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					aq.id(R.id.tv_smoking_habit).text(smoking[which]);
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("smoke", which);
					updateInfo(param);
				}
			}).show();
	}
	
	/**
	 * Sends the list position as "drinking"; the same "y"/"n" fallback applies on display.
	 */
	private void showDrinkingHabitOption() {
		final String[] drinking = getResources().getStringArray(R.array.personal_drinking);
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dialog_title_drinking_habit)
			.setItems(drinking, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					aq.id(R.id.tv_drinking_habit).text(drinking[which]);
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("drinking", which);
					updateInfo(param);
				}
			})
			.show();
	}
	
	/**
	 * The length watcher gets 60. An empty entry reopens the dialog with the original text. The
	 * signature is URL-encoded before sending as "sign", and displayPersonalInfo decodes it again.
	 */
	private void showSignatureEditDialog(String original) {
		final String orig = original;
		final LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View v = inflater.inflate(R.layout.dialog_personal_text_input, null, false);
		final EditText et_input = (EditText)v.findViewById(R.id.et_input);
		et_input.setText(original);
		et_input.setSelection(original.length());
		et_input.addTextChangedListener(new TextLengthWatcher(60));
		
		new AlertDialog.Builder(getActivity())
			.setView(v)
			.setTitle(R.string.dialog_title_signature)
			.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String signature = et_input.getText().toString();
					if(signature.isEmpty()) {
						Toast.makeText(getActivity(), R.string.toast_empty_signature, Toast.LENGTH_SHORT).show();
						showSignatureEditDialog(orig);
					} else {
						aq.id(R.id.tv_signature).text(signature);
						Map<String, Object> param = new HashMap<String, Object>();
						try {
							param.put("sign", URLEncoder.encode(signature, "UTF-8"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						updateInfo(param);
					}
				}
			})
			.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing
				}
			})
			.show();
	}
	
	/**
	 * Creates the DCIM folder and an empty temp.jpg before launching, so the output Uri names an
	 * existing file. Each capture reuses that single path, which onActivityResult reads back.
	 */
	private void launchCamera() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
		if(!dir.exists()) dir.mkdirs();
		
		File file = new File(dir.getAbsolutePath(), "temp.jpg");
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Uri imageUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, Config.REQUEST_CAMERA);
	}
	
	private void launchGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// Any app that handles image content can answer; the chosen content Uri comes back to
		// onActivityResult under REQUEST_GALLERY.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), Config.REQUEST_GALLERY);
	}
	
	private void handleGalleryResult(Intent data) {
		// If the result carries no Uri or it cannot be resolved to a path, getPath returns null
		// and no progress dialog or upload starts.
		final Uri selectedImage = data.getData();
		String filePath = getPath(selectedImage);
		if(filePath != null) {
			File file = new File(filePath);
			uploadProgress = new ProgressDialog(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			uploadProgress.setMessage(getString(R.string.dialog_title_image_import));
			uploadProgress.show();
			uploadImage(file);
		}
	}
	
	// resolves a content Uri to a file path on disk
	private String getPath(Uri uri) {
		if(uri == null) return null;
		
		Cursor cursor = null;
		// On newer SDKs a document Uri's id has the form "type:number", or just the number. For
		// example, "image:42" yields "42", which is then matched against the MediaStore _ID column
		// to read the file path. Any other Uri (e.g. a plain media Uri) is queried itself.
		if(Build.VERSION.SDK_INT > 19 && DocumentsContract.isDocumentUri(getActivity(), uri)) {
			String[] projection = { MediaStore.Images.Media.DATA };
			String wholeID = DocumentsContract.getDocumentId(uri);
			String id = wholeID.substring(wholeID.indexOf(':') + 1);
			String sel = MediaStore.Images.Media._ID + "=?";
			cursor = getActivity().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, sel,
					new String[] { id }, null);
		} else {
			cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
		}
		if(cursor == null) {
			Toast.makeText(getActivity(), R.string.toast_failed_to_retrieve_photo, Toast.LENGTH_SHORT).show();
			return null;
		}
		if(!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		// The path is read from the DATA column of the first matching row, and the cursor is
		// closed on each return after it has been opened.
		String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();
		return path;
	}
	
	private void uploadImage(File file) {
		// Local display and the network upload start independently. The image is loaded from the
		// file into the avatar view at AVATAR_WIDTH; the callback crops it to a circle and puts
		// that bitmap in the memory cache under the same key, so later loads of that key get the
		// circular version.
		aq.id(R.id.iv_avatar)
			.image(file, true, Config.AVATAR_WIDTH, new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, final ImageView iv, Bitmap bmp, AjaxStatus status) {
					if(bmp != null) {
						Bitmap circle_bmp = Config.getCircleBitmap(bmp);
						memPut(url, circle_bmp);
						iv.setImageBitmap(circle_bmp);
					}
				}
			});
		
		// A File value among the params makes AQuery send the request as a multipart upload, with
		// the token and data_type carried as a JSON string in "json_data".
		String url = MihuaerConfig.APIHost
				+ "Resource/uploadData";
		JSONObject jsonParam = new JSONObject();
		try {
			jsonParam.put("api_token", mCallback.getToken());
			jsonParam.put("data_type", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("json_data", jsonParam.toString());
		// resource upload json specific stuff
		param.put("source", file);
		
		aq.ajax(url, param, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// On error_code 0, the returned link is saved as "avatar_url" in preferences, and
				// the resource_id is passed to uploadProfilePicPath for the second step. On any
				// other code or a null response, only a log line is written and the progress
				// dialog stays open.
				if(json != null) {
					try {
						Log.e(TAG, "data: " +  json.toString(5));
						int error_code = json.getInt("error_code");
						if(error_code == 0) {
							Log.e(TAG, "upload ok");
							String path = json.getJSONObject("data").getString("link");
							getActivity().getSharedPreferences("pref_name", Activity.MODE_PRIVATE)
								.edit().putString("avatar_url", path).commit();
							
							String resource_id = json.getJSONObject("data").getString("resource_id");
							uploadProfilePicPath(resource_id);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else Log.e(TAG, "null response");
			}
		});
	}
	
	/**
	 * Second step of the avatar change: it tells the server to use the uploaded resource as the
	 * user's photo, then closes the progress dialog opened before uploadImage.
	 */
	private void uploadProfilePicPath(String resource_id) {
		String url = MihuaerConfig.APIHost
				+ "User/uploadUserPhoto";
		Map<String, String> param = new HashMap<String, String>();
		param.put("api_token", mCallback.getToken());
		param.put("source", resource_id);
		
		aq.ajax(url, param, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(json != null) {
					try {
						Log.e(TAG, "data: " +  json.toString(5));
						int error_code = json.getInt("error_code");
						if(error_code == 0) {
							Log.e(TAG, "upload ok");
							// uploadProgress was set before uploadImage started, so it is non-null
							// whenever this step runs.
							if(uploadProgress.isShowing()) uploadProgress.dismiss();
							Toast.makeText(getActivity(), R.string.toast_upload_ok, Toast.LENGTH_SHORT).show();
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				} else Log.e(TAG, "null response");
			}
		});
	}
	
	/**
	 * Returns 0 for an empty, unparsable or future birthday, so the result is never negative. Only
	 * the years are compared: "1990-05-17" in current year Y gives Y minus 1990.
	 */
	private int getUserAge(String birthday) {
		int age = 0;
		if(!birthday.isEmpty()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			try {
				Date date = format.parse(birthday);
				Calendar cal = Calendar.getInstance();
				int now = cal.get(Calendar.YEAR);
				cal.setTime(date);
				int birth_year = cal.get(Calendar.YEAR);
				if(birth_year <= now) age = now - birth_year;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return age;
	}
	
	/**
	 * Adds the token to the caller's own map and posts it. The reply is only logged; error_code is
	 * read, and its absence only prints a JSONException.
	 */
	private void updateInfo(Map<String, Object> params) {
		String url = MihuaerConfig.APIHost
				+ "User/modifyPersonalInfo";
		params.put("api_token", mCallback.getToken());
		
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(json != null) {
					try {
						Log.e(TAG, "data: " +  json.toString(5));
						json.getInt("error_code");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else Log.e(TAG, "null response");
			}
		});
	}
	
	/**
	 * One try block covers the whole fill, so the first missing key or bad value stops every label
	 * after it; only region_id has its own catch, which shows the unknown string. The avatar loads
	 * the "user_photo" URL with the memory cache on and the file cache off, falls back to
	 * btn_singup_head, and is cropped to a circle like in uploadImage.
	 */
	private void displayPersonalInfo() {
		try {
			aq.id(R.id.iv_avatar).image(mProfile.getString("user_photo"),
					true, false, Config.AVATAR_WIDTH, R.drawable.btn_singup_head, new BitmapAjaxCallback() {
						@Override
						public void callback(String url, final ImageView iv, Bitmap bmp, AjaxStatus status) {
							if(bmp != null) {
								Bitmap circle_bmp = Config.getCircleBitmap(bmp);
								memPut(url, circle_bmp);
								iv.setImageBitmap(circle_bmp);
							}
						}
			});
			
			SharedPreferences pref = getActivity().getSharedPreferences("pref_name", Activity.MODE_PRIVATE);
			String phone = pref.getString("phone", "");
			aq.id(R.id.tv_phone).text(phone);
			
			aq.id(R.id.tv_screenname).text(URLDecoder.decode(mProfile.getString("user_name"), "UTF-8"));
			// Any sex value other than Config.GENDER_MALE is shown as female.
			aq.id(R.id.tv_gender).text((mProfile.getInt("sex") == Config.GENDER_MALE) ? R.string.male : R.string.female);
			
			int age = getUserAge(mProfile.getString("birthday"));
			if(age < 0) {
				aq.id(R.id.tv_age).text(R.string.personal_unknown);
			} else {
				aq.id(R.id.tv_age).text(Integer.toString(age));
			}
			
			aq.id(R.id.tv_height).text(mProfile.getString("height"));
			aq.id(R.id.tv_weight).text(mProfile.getString("weight"));
			
			String[] salary = getResources().getStringArray(R.array.personal_salary);
			int salary_idx = mProfile.getInt("salary");
			// The server's salary code is used directly as the array index, matching what
			// showSalaryOption sends.
			aq.id(R.id.tv_salary).text(salary[salary_idx]);
			// Only hides the unit for position 0; otherwise the label keeps its visibility from
			// the layout.
			if(salary_idx == 0) aq.id(R.id.tv_yuan).invisible();
			
			try {
				int region_id = mProfile.getInt("region_id");
				aq.id(R.id.tv_location).text(Config.getRegionName(getActivity(), region_id));
			} catch(JSONException e) {
				Log.e(TAG, "cannot get location");
				aq.id(R.id.tv_location).text(R.string.personal_unknown);
			}
			
			String[] occupation = getResources().getStringArray(R.array.personal_occupation);
			int occupation_idx = mProfile.getInt("occupation");
			aq.id(R.id.tv_occupation).text(occupation[occupation_idx]);
			
			String[] relationship = getResources().getStringArray(R.array.personal_relationship);
			int relationship_idx = mProfile.getInt("relationship");
			aq.id(R.id.tv_relationship_status).text(relationship[relationship_idx]);
			
			String drinking_idx = mProfile.getString("drinking");
			String[] drinking = getResources().getStringArray(R.array.personal_drinking);
			try {
				// A numeric string indexes the array directly. Otherwise a case-insensitive "y"
				// maps to position 2, "n" to position 1, and anything else to position 0; for
				// example, "Y" shows drinking[2].
				aq.id(R.id.tv_drinking_habit).text(drinking[Integer.valueOf(drinking_idx)]);
			} catch(NumberFormatException e) {
				e.printStackTrace();
				if(drinking_idx.toLowerCase().equals("y")) aq.id(R.id.tv_drinking_habit).text(drinking[2]);
				else if(drinking_idx.toLowerCase().equals("n")) aq.id(R.id.tv_drinking_habit).text(drinking[1]);
				else aq.id(R.id.tv_drinking_habit).text(drinking[0]);
			}
			// Same mapping as drinking: numeric index first, then "y" to 2, "n" to 1, else 0.
			String smoking_idx = mProfile.getString("smoke");
			String[] smoking = getResources().getStringArray(R.array.personal_smoking);
			try {
				aq.id(R.id.tv_smoking_habit).text(smoking[Integer.valueOf(smoking_idx)]);
			} catch(NumberFormatException e) {
				e.printStackTrace();
				if(smoking_idx.toLowerCase().equals("y")) aq.id(R.id.tv_smoking_habit).text(smoking[2]);
				else if(smoking_idx.toLowerCase().equals("n")) aq.id(R.id.tv_smoking_habit).text(smoking[1]);
				else aq.id(R.id.tv_smoking_habit).text(smoking[0]);
			}
			// An empty decoded signature shows the unknown string; ocl later passes whatever the
			// label shows as the edit dialog's starting text.
			String signature = URLDecoder.decode(mProfile.getString("sign"), "UTF-8");
			if(signature.isEmpty()) aq.id(R.id.tv_signature).text(R.string.personal_unknown);
			else aq.id(R.id.tv_signature).text(signature);
		} catch(JSONException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A field initializer, so it already exists when onViewCreated and onResume register it. It is
	 * shared by the title back arrow and every profile row, and dispatches on the tapped view's
	 * id.
	 */
	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
			case R.id.iv_avatar:
				showFullScreenAvatar();
				break;
			case R.id.ll_screenname:
				// The label already shows the decoded text, which the edit dialog starts from.
				showScreenNameEditDialog(aq.id(R.id.tv_screenname).getTextView().getText().toString());
				break;
			case R.id.ll_gender:
				showGenderOptionDialog();
				break;
			case R.id.ll_age:
				showAgeEditDialog();
				break;
			case R.id.ll_signature:
				showSignatureEditDialog(aq.id(R.id.tv_signature).getTextView().getText().toString());
				break;
			case R.id.ll_height:
				// Falls back to 160 when the height label is empty or not an integer.
				int init_height = 160;
				try {
					init_height = Integer.valueOf(aq.id(R.id.tv_height).getText().toString());
				} catch(NumberFormatException e) {
					// keep the default height
				}
				showHeightPicker(init_height);
				break;
			case R.id.ll_weight:
				// The weight label text becomes the dialog's starting and restore value.
				showWeightEditDialog(aq.id(R.id.tv_weight).getTextView().getText().toString());
				break;
			case R.id.ll_salary:
				showSalaryOption();
				break;
			case R.id.ll_location:
				showLocationOptionDialog();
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
			case R.id.ll_avatar:
				// The row opens the gallery/camera choice, while a tap on the avatar image itself
				// shows it full screen.
				showImageImportOption();
				break;
			}
		}
	};
	
}
