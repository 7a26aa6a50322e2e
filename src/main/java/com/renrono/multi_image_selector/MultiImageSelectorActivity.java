package com.renrono.multi_image_selector;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrono.mihuaer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Picks images from the device's media store, optionally with a first cell that takes a photo.
 * Extras: "show_camera" (boolean), "select_count_mode" (0 single, 1 multi), "max_select_count"
 * (int) and "default_list" (ArrayList of preselected paths). Returns RESULT_OK with the
 * ArrayList "select_result" of absolute paths.
 */
public class MultiImageSelectorActivity extends Activity {

	private static final int MODE_SINGLE = 0;
	private static final int MODE_MULTI = 1;
	private static final int REQUEST_CAMERA = 100;

	private boolean mShowCamera;
	private int mMode;
	private int mMaxCount;
	// Selected paths in the order they were picked; preselected ones not in the grid stay here too.
	private ArrayList<String> mSelected = new ArrayList<String>();
	private ArrayList<String> mImages = new ArrayList<String>();
	private File mTmpFile;

	private int mItemSize;
	private LruCache<String, Bitmap> mCache;
	private ExecutorService mDecoder = Executors.newFixedThreadPool(2);
	private ImageAdapter mAdapter;
	private TextView tv_done;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.own_mis_activity);

		Intent intent = getIntent();
		mShowCamera = intent.getBooleanExtra("show_camera", true);
		mMode = intent.getIntExtra("select_count_mode", MODE_MULTI);
		mMaxCount = intent.getIntExtra("max_select_count", 9);
		ArrayList<String> defaults = intent.getStringArrayListExtra("default_list");
		if (savedInstanceState != null) {
			defaults = savedInstanceState.getStringArrayList("selected");
			String tmp = savedInstanceState.getString("tmp_file");
			if (tmp != null) {
				mTmpFile = new File(tmp);
			}
		}
		if (defaults != null && mMode == MODE_MULTI) {
			mSelected.addAll(defaults);
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mItemSize = metrics.widthPixels / 3;
		mCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};

		loadImages();

		findViewById(R.id.mis_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		tv_done = (TextView) findViewById(R.id.mis_done);
		tv_done.setVisibility(mMode == MODE_MULTI ? View.VISIBLE : View.GONE);
		tv_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult(mSelected);
			}
		});
		updateDone();

		GridView grid = (GridView) findViewById(R.id.mis_grid);
		mAdapter = new ImageAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mShowCamera && position == 0) {
					openCamera();
					return;
				}
				String path = (String) mAdapter.getItem(position);
				if (mMode == MODE_SINGLE) {
					ArrayList<String> result = new ArrayList<String>();
					result.add(path);
					returnResult(result);
					return;
				}
				if (mSelected.contains(path)) {
					mSelected.remove(path);
				} else if (mSelected.size() >= mMaxCount) {
					Toast.makeText(MultiImageSelectorActivity.this, "最多只能选择" + mMaxCount + "张图片", Toast.LENGTH_SHORT).show();
					return;
				} else {
					mSelected.add(path);
				}
				updateDone();
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onDestroy() {
		mDecoder.shutdownNow();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("selected", mSelected);
		if (mTmpFile != null) {
			outState.putString("tmp_file", mTmpFile.getAbsolutePath());
		}
	}

	/**
	 * Newest first, from the DATA column of the external image store.
	 */
	private void loadImages() {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			if (path != null) {
				mImages.add(path);
			}
		}
		cursor.close();
	}

	private void updateDone() {
		if (mMode == MODE_MULTI) {
			tv_done.setText("完成(" + mSelected.size() + "/" + mMaxCount + ")");
		}
	}

	private void openCamera() {
		if (mMode == MODE_MULTI && mSelected.size() >= mMaxCount) {
			Toast.makeText(this, "最多只能选择" + mMaxCount + "张图片", Toast.LENGTH_SHORT).show();
			return;
		}
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		}
		dir.mkdirs();
		mTmpFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTmpFile));
		try {
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAMERA || mTmpFile == null) {
			return;
		}
		if (resultCode == RESULT_OK) {
			// The new photo joins the current selection (it alone in single mode).
			ArrayList<String> result = new ArrayList<String>();
			if (mMode == MODE_MULTI) {
				result.addAll(mSelected);
			}
			result.add(mTmpFile.getAbsolutePath());
			returnResult(result);
		} else {
			mTmpFile.delete();
			mTmpFile = null;
		}
	}

	private void returnResult(ArrayList<String> paths) {
		Intent data = new Intent();
		data.putStringArrayListExtra("select_result", paths);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The largest power of two that keeps both sides at least the cell size.
	 */
	private Bitmap decodeSmall(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= mItemSize && options.outHeight / (sample * 2) >= mItemSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView mView;
		private final String mPath;

		LoadTask(ImageView view, String path) {
			mView = view;
			mPath = path;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Skipped when the cell was reused for another image before its turn came.
			if (!mPath.equals(mView.getTag())) {
				return null;
			}
			return decodeSmall(mPath);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			mCache.put(mPath, bitmap);
			// The cell may have been reused for another image meanwhile.
			if (mPath.equals(mView.getTag())) {
				mView.setImageBitmap(bitmap);
			}
		}
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImages.size() + (mShowCamera ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			if (mShowCamera) {
				return position == 0 ? null : mImages.get(position - 1);
			}
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.own_mis_grid_item, parent, false);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, mItemSize));
			}
			ImageView iv_image = (ImageView) convertView.findViewById(R.id.mis_image);
			View iv_check = convertView.findViewById(R.id.mis_check);
			View tv_camera = convertView.findViewById(R.id.mis_camera);

			String path = (String) getItem(position);
			iv_image.setTag(path);
			if (path == null) {
				iv_image.setImageDrawable(null);
				iv_check.setVisibility(View.GONE);
				tv_camera.setVisibility(View.VISIBLE);
				return convertView;
			}
			tv_camera.setVisibility(View.GONE);
			iv_check.setVisibility(mMode == MODE_MULTI ? View.VISIBLE : View.GONE);
			iv_check.setSelected(mSelected.contains(path));

			Bitmap bitmap = mCache.get(path);
			if (bitmap != null) {
				iv_image.setImageBitmap(bitmap);
			} else {
				iv_image.setImageDrawable(null);
				new LoadTask(iv_image, path).executeOnExecutor(mDecoder);
			}
			return convertView;
		}
	}
}
