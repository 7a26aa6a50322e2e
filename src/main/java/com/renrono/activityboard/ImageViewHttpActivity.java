/*
 * Shows a set of images in a swipeable pager, and takes the source from the scheme of the intent's
 * data URI: a "FileList" extra for file URIs, a MediaStore query for content URIs, or an
 * "ImageList" extra for http URIs. onCreate fills the static path list, count and focused index,
 * then the pager's adapter creates ImageDetailFragment pages on demand. On each page change,
 * getCurrentFragment hands the selected path to that page's fragment and loads it, and the counter
 * text is updated. Tapping the layout or image closes the activity, while the delete icon removes
 * the focused entry and returns the remaining list as the "select_result" extra. Most state is
 * held in static fields, so it is shared by every instance of the class.
 */
package com.renrono.activityboard;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.ImageThreeds;
import com.renrono.mihuar.util.VNImageViewPage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageViewHttpActivity extends FragmentActivity implements
		View.OnClickListener {

	private Uri IMAGE_FILE_PATH;
	private static VNImageViewPage vImgPage;
	private static fragmentAdapter imAdapter;
	private static ImageDetailFragment mCurrentImgfragment;
	private int iFilesNum = 0;
	public static int iImgSourceType = 0; // 0: local files, 1: media store, 2: http
	public static int iWebImgSize = 0;
	private static TextView txtFilesNum;
	/**
	 * Paths or URLs indexed by pager position; the file and http branches replace this list with
	 * the intent's extra, while the content branch appends to it.
	 */
	public static ArrayList<String> aFileList;
	public static boolean bDefault = false;
	/**
	 * Index into aFileList of the image on screen; onPageSelected updates it and the delete action
	 * removes the entry at this index.
	 */
	public static int iImgFocus = 0;
	private static ImageView imgDelete;
	private RelativeLayout mainLayout;
	private static RelativeLayout titleLayout;
	private static ImageView main_img_src;
	private static ProgressDialog startLoadDialog;
	public static String imgNM = "";

	private ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imageplayer);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		txtFilesNum = (TextView) findViewById(R.id.filesnum);
		imgDelete = (ImageView) findViewById(R.id.icon_del);

		mainLayout = (RelativeLayout) findViewById(R.id.mainlayout);
		mainLayout.setOnClickListener(this); // click layout, exit from this
												// activity.
		titleLayout = (RelativeLayout) findViewById(R.id.publish_img_view_layout);
		imgDelete.setOnClickListener(this);

		// get screen information
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		ImageThreeds.screen_width = dm.widthPixels;
		ImageThreeds.screen_height = dm.heightPixels;
		Log.w("ImageViewHttpActivity", "screenW:" + dm.widthPixels
				+ " screenH:" + dm.heightPixels);

		aFileList = new ArrayList<String>();

		// The scheme of this URI selects one of the branches below, compared exactly; a scheme
		// such as "https" matches none, which leaves the list empty.
		IMAGE_FILE_PATH = Uri.parse(getIntent().getDataString());

		startLoadDialog = new ProgressDialog(ImageViewHttpActivity.this,
				ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// No dimming of background
		WindowManager.LayoutParams params = startLoadDialog.getWindow().getAttributes();
		params.dimAmount = 0.0f;
		startLoadDialog.getWindow().setAttributes(params);
		startLoadDialog.setCancelable(true);

		// For local files the list comes from the "FileList" extra. The focus is the entry equal
		// to the URI path. If nothing matches, the first entry has the focus.
		iImgFocus = 0;
		if (IMAGE_FILE_PATH.getScheme().compareTo("file") == 0) {
			iImgSourceType = 0;
			aFileList = getIntent().getStringArrayListExtra("FileList");
			iFilesNum = aFileList.size();

			// The loop has no break, so if the path occurs twice the later index wins; null
			// entries are skipped rather than compared.
			for (int i = 0; i < iFilesNum; i++) {
				if (aFileList.get(i) != null) {
					if (IMAGE_FILE_PATH.getPath().compareTo(aFileList.get(i)) == 0) {
						iImgFocus = i;
					}
				}
			}
		} else if (IMAGE_FILE_PATH.getScheme().compareTo("content") == 0) {
			// select images from Phone or SdCard

			iImgSourceType = 1;
			// Reads only the DATA column for images whose path starts with the prefix, e.g. "like
			// ?" bound to "/mnt/sdcard/Pictures%".
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			String where = MediaStore.Images.Media.DATA + " like ?";
			// 设置查询条件

			String path = "/mnt/sdcard/Pictures";

			String[] whereValue = { path + "%" };
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					filePathColumn, where, whereValue, null);

			if (cursor != null) {

				iFilesNum = cursor.getCount();

				// make sure cursor is at the starting position
				cursor.moveToFirst();
				String filename;

				// Reads getCount rows in cursor order after moveToFirst, taking the DATA column
				// from each row.
				for (int i = 0; i < iFilesNum; i++) {

					filename = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));

					aFileList.add(filename);

					cursor.moveToNext();
				}

				cursor.close();

				// The focus starts on the last row returned by the query.
				iImgFocus = iFilesNum - 1;
			}
		} else if (IMAGE_FILE_PATH.getScheme().compareTo("http") == 0) {

			if (startLoadDialog.isShowing())
				startLoadDialog.dismiss();

			aFileList = getIntent().getStringArrayListExtra("ImageList");

			iImgSourceType = 2;
			iFilesNum = aFileList.size();

			for (int i = 0; i < iFilesNum; i++) {

				Uri PathUri = Uri.parse(aFileList.get(i));

				if (IMAGE_FILE_PATH.getPath().compareTo(PathUri.getPath()) == 0) {

					iImgFocus = i;
				}
			}
		}

		if (iImgSourceType <= 2) {

			imAdapter = new fragmentAdapter(getSupportFragmentManager(),
					iFilesNum);
			vImgPage = (VNImageViewPage) findViewById(R.id.img_view);
			vImgPage.setAdapter(imAdapter);
			vImgPage.setOnClickListener(this);

			if (iImgSourceType == 0)
				vImgPage.noScroll = true; // local files: disable scroll

			vImgPage
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						private ProgressDialog loadProgress;

						@Override
						public void onPageScrollStateChanged(int state) {

							// A dialog appears only for http images when the focus is at neither
							// end. With 5 images, focus 0 or 4 shows none. Dragging creates a
							// fresh dialog, and any other scroll state dismisses the last one.
							if (iImgSourceType == 2 &&

							iImgFocus != iFilesNum - 1 && iImgFocus != 0) {
								if (state == ViewPager.SCROLL_STATE_DRAGGING) {

									loadProgress = new ProgressDialog(
											ImageViewHttpActivity.this,
											ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
									loadProgress.setMessage(getResources()
											.getString(R.string.downloading_img));
									WindowManager.LayoutParams params = loadProgress
											.getWindow().getAttributes();
									params.dimAmount = 0.0f;
									loadProgress.getWindow().setAttributes(
											params);
									loadProgress.show();
								} else {
									if (loadProgress != null
											&& loadProgress.isShowing()) {
										loadProgress.dismiss();
									}
								}
							}
						}

						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {

						}

						@Override
						public void onPageSelected(int position) {

							int index = vImgPage.getCurrentItem();

							// This loads the bitmap of the page at index; mCurrentImgfragment
							// stays null when the adapter has no cached fragment there.
							getCurrentFragment(index);

							if (mCurrentImgfragment != null) {

								ImageView mainImgView = (ImageView) mCurrentImgfragment
										.getView()
										.findViewById(R.id.img_src);

								// The counter here uses " / " with spaces, while onCreate writes
								// "n/total".
								iImgFocus = position;

								// show file sequence
								txtFilesNum
										.setText(String.valueOf(iImgFocus + 1)
												+ " / " + iFilesNum);
							}
						}
					});
			vImgPage.setCurrentItem(iImgFocus);
		} else {
			main_img_src = (ImageView) findViewById(R.id.main_img_view);
			main_img_src.setOnClickListener(this);

			main_img_src.setImageBitmap(ImageFactoryCenter
					.getScaleBitmapFromPath(aFileList.get(iImgFocus)));
		}

		// show file sequence
		txtFilesNum.setText(String.valueOf(iImgFocus + 1) + "/" + iFilesNum);

		// For http images the title bar, counter and delete icon are hidden.
		if (iImgSourceType == 2 && ImageViewHttpActivity.titleLayout != null) {
			ImageViewHttpActivity.titleLayout.setVisibility(View.INVISIBLE);
			ImageViewHttpActivity.txtFilesNum.setVisibility(View.INVISIBLE);
			ImageViewHttpActivity.imgDelete.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Each resume blocks the calling thread for 500 ms; an interrupt is only printed.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets mCurrentImgfragment through the adapter's getFragment, which also points the fragment
	 * at aFileList's entry for iIndex and loads it.
	 */
	public static void getCurrentFragment(int iIndex) {

		imAdapter = (fragmentAdapter) vImgPage.getAdapter();
		mCurrentImgfragment = (ImageDetailFragment) imAdapter
				.getFragment(iIndex);

	}

	/**
	 * Uses base-1024 groups: 1536 gives log10(1536)/log10(1024) ≈ 1.06, so group 1 and "1.5 KB",
	 * while 500 gives "500 B". Values of zero or below return "0".
	 */
	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(size
				/ Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		System.gc();

		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainlayout:
			finish();
			break;
		case R.id.icon_del:
			// remove(int) deletes by position, so the entry on screen is dropped before the rest
			// goes back to the caller.
			aFileList.remove(iImgFocus);

			Intent result = new Intent();
			result.putStringArrayListExtra("select_result", aFileList);
			setResult(RESULT_OK, result);
			finish();
			break;

		case R.id.img_src:
			finish();
			break;
		}
	}

	/**
	 * Caches fragments by position in hashMap. getItem reuses a cached one or creates it with the
	 * current source type, and destroyItem drops it, so the map holds only pages the pager still
	 * keeps.
	 */
	private class fragmentAdapter extends FragmentStatePagerAdapter {

		public int mSize;
		public HashMap<Integer, ImageDetailFragment> hashMap;

		public fragmentAdapter(FragmentManager fm, int iTotal) {
			super(fm);
			mSize = iTotal;
			hashMap = new HashMap<Integer, ImageDetailFragment>();
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {

			ImageDetailFragment mFragment = null;

			if (hashMap.get(position) == null) {

				mFragment = ImageDetailFragment.newInstance(position,
						iImgSourceType);

				hashMap.put(position, mFragment);
			} else {
				mFragment = hashMap.get(position);
			}

			return mFragment;
		}

		/**
		 * Returns null without loading when no fragment is cached for key; otherwise it sets the
		 * shared static bitmap path first, then loadBMP.
		 */
		public ImageDetailFragment getFragment(int key) {

			ImageDetailFragment mFragment = hashMap.get(key);

			if (mFragment != null) {

				ImageDetailFragment.sBmpFilePath = aFileList.get(key);
				mFragment.loadBMP();
			}
			return mFragment;
		}

		// when scroll out of view then delete unused objects
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

			hashMap.remove(position);
		}

	}
}
