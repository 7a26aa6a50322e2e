/*
 * Lets the user pick an avatar from the gallery or the camera, shows it as a circle and uploads it
 * in two chained requests. Tapping the avatar opens a chooser. The camera writes DCIM/temp.jpg
 * (request 1), and the gallery returns a URI that getPath resolves to a file path (request 2).
 * uploadImage posts the file to Resource/uploadData and saves the returned link, then
 * uploadProfilePicPath posts the returned resource_id to User/uploadUserPhoto; a single progress
 * dialog spans both requests. Skip and next both continue to FragmentLoginBasicInfo with this
 * fragment's arguments.
 */
package com.renrono.mihuaer.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.personal.Config;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLoginAvatar extends Fragment {

	private static final String TAG = FragmentLoginAvatar.class.getSimpleName();
	private AQuery aq;
	/**
	 * A new dialog is created before each upload. uploadFailed and the success path dismiss it, so
	 * both assume an upload has been started.
	 */
	private ProgressDialog uploadProgress;
	private InterfaceMain mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_login_avatar, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		aq.id(R.id.iv_back).clicked(ocl);
		aq.id(R.id.tv_skip).clicked(ocl);
		aq.id(R.id.iv_avatar).clicked(ocl);
		aq.id(R.id.tv_next).clicked(ocl);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			mCallback = (InterfaceMain) getActivity();
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new RuntimeException(
					"Hosting Activity must implement InterfaceMain");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled, so a cancelled pick does nothing. Request codes 1 and 2
		// match launchCamera and launchGallery.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				File dir = new File(Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DCIM).getAbsolutePath());
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The camera writes to the file given in EXTRA_OUTPUT, so the same path is rebuilt
				// here instead of being read from data.
				File file = new File(dir.getAbsolutePath(), "temp.jpg");
				uploadProgress = new ProgressDialog(getActivity(),
						ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
				uploadProgress.setMessage(getString(R.string.dialog_title_image_import));
				uploadProgress.show();
				uploadImage(file);
			} else if (requestCode == 2) {
				handleGalleryResult(data);
			}
		}
	}

	private void showImageImportOption() {
		String[] options = getActivity().getResources().getStringArray(
				R.array.image_import_option);
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.dialog_title_image_import)
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which indexes R.array.image_import_option, so that array must list the
						// gallery entry first and the camera entry second.
						switch (which) {
						case 0: // Open Gallery
							launchGallery();
							break;
						case 1: // Take Photo
							launchCamera();
							break;
						}
					}
				}).show();
	}

	private void launchCamera() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM).getAbsolutePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir.getAbsolutePath(), "temp.jpg");
		// The file is created in advance so the output URI names an existing file. A creation
		// failure is only logged, and the camera is still launched.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Uri fileUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(intent, 1);
	}

	private void launchGallery() {
		final Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				2);
	}

	private void handleGalleryResult(Intent data) {
		final Uri selectedImage = data.getData();
		String filePath = getPath(selectedImage);
		// A null path means getPath failed, with or without a toast, and nothing is uploaded or
		// shown.
		if (filePath != null) {
			File file = new File(filePath);
			uploadProgress = new ProgressDialog(getActivity(),
					ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
			uploadProgress.setMessage(getString(R.string.dialog_title_image_import));
			uploadProgress.show();
			uploadImage(file);
		}
	}

	private String getPath(Uri uri) {
		if (uri == null) {
			return null;
		}

		Cursor c = null;
		// From API 19 on, a document URI's id, for example "image:57" (or "57"), gives "57", which
		// is looked up as a MediaStore _ID.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(getActivity(), uri)) {
			String[] projection = { MediaStore.Images.Media.DATA };
			String id = DocumentsContract.getDocumentId(uri);
			id = id.substring(id.indexOf(':') + 1);
			String sel = MediaStore.Images.Media._ID + "=?";
			c = getActivity().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					sel, new String[] { id }, null);
		} else {
			// Older versions, and plain content URIs, are queried directly for their DATA column.
			c = getActivity().getContentResolver().query(uri, null, null, null, null);
		}
		if (c == null) {
			Toast.makeText(getActivity(), R.string.toast_failed_to_retrieve_photo,
					Toast.LENGTH_SHORT).show();
			return null;
		} else {
			// An empty cursor, or one without a DATA column, returns null. The caller then skips
			// the upload with no toast, unlike a null cursor.
			if (!c.moveToFirst()) {
				c.close();
				return null;
			}

			int column = c.getColumnIndex(MediaStore.Images.Media.DATA);
			String path = column < 0 ? null : c.getString(column);
			c.close();
			return path;
		}
	}

	private void uploadImage(File file) {
		// The preview loads from the local file, downsampled to width 400, and is cut to a circle.
		// memPut stores the circle under the same cache key, so a cached reload shows the cropped
		// image. This runs alongside the network upload below.
		aq.id(R.id.iv_avatar).image(file, true, 400, new BitmapAjaxCallback() {
			@Override
			protected void callback(String url, ImageView iv, Bitmap bmp,
					AjaxStatus status) {
				if (bmp != null) {
					Bitmap crop = Config.getCircleBitmap(bmp);
					memPut(url, crop);
					iv.setImageBitmap(crop);
				}
			}
		});

		String url = MihuaerConfig.APIHost + "Resource/uploadData";
		JSONObject obj = new JSONObject();
		try {
			obj.put("api_token", mCallback.getToken());
			obj.put("data_type", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Because "source" holds a File, AQuery sends a multipart request. The token and type
		// travel together as a JSON string in json_data.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("json_data", obj.toString());
		params.put("source", file);

		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject data,
							AjaxStatus status) {
						if (data != null) {
							try {
								Log.e(TAG, "data: " + data.toString(5));
								int code = data.getInt("error_code");
								if( code == 0 ) {	// 成功
									Log.e(TAG, "upload ok");
									// On error_code 0 the link is saved as "avatar_url" in the
									// "pref_name" preferences, and resource_id starts step two.
									// The return skips uploadFailed. A missing key throws
									// JSONException and falls through to uploadFailed.
									String avatarUrl = data.getJSONObject("data").getString("link");
									SharedPreferences prefs = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
									prefs.edit().putString("avatar_url", avatarUrl).commit();
									String avatarId = data.getJSONObject("data").getString("resource_id");
									uploadProfilePicPath(avatarId);
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Log.e(TAG, "null response");
						}
						// Reached on a null response, a non-zero error_code or a JSON error.
						uploadFailed();
					}
				});
	}

	/** Any failure of either step takes the progress dialog down and says so. */
	private void uploadFailed() {
		uploadProgress.dismiss();
		Toast.makeText(getActivity(), R.string.toast_upload_failed, Toast.LENGTH_SHORT).show();
	}

	private void uploadProfilePicPath(String id) {
		String url = MihuaerConfig.APIHost + "User/uploadUserPhoto";
		Map<String, String> params = new HashMap<String, String>();
		// Unlike step one, this request sends plain form fields with no json_data wrapper;
		// "source" here is the resource id from step one.
		params.put("api_token", mCallback.getToken());
		params.put("source", id);

		aq.ajax(url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject data,
							AjaxStatus status) {
						if (data != null) {
							try {
								Log.e(TAG, "data: " + data.toString(5));
								int code = data.getInt("error_code");
								if( code == 0 ) {	// 成功
									Log.e(TAG, "upload ok");
									// The progress dialog shown before step one is dismissed
									// here, after both requests succeed, or in uploadFailed.
									if (uploadProgress.isShowing()) {
										uploadProgress.dismiss();
									}
									Toast.makeText(getActivity(), R.string.toast_upload_ok, Toast.LENGTH_SHORT).show();
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							Log.e(TAG, "null response");
						}
						uploadFailed();
					}
				});
	}

	/**
	 * Back delegates to the host's back handling, and the avatar opens the import chooser.
	 */
	private View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_back:
				getActivity().onBackPressed();
				break;
				
			case R.id.tv_skip:
			case R.id.tv_next:
			{
				Fragment fragment = new FragmentLoginBasicInfo();
				// This fragment's own arguments, such as an invite id, are forwarded unchanged.
				// Skip and next behave the same whether or not an upload has finished.
				fragment.setArguments(getArguments());
				String tag = fragment.getClass().getSimpleName();
				mCallback.showFullFragment(fragment, tag);
			}
			break;

			case R.id.iv_avatar:
				showImageImportOption();
				break;
				
			}
		}
	};

}
