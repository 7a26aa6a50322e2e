/*
 * Shows one full-screen image page of a pager backed by ImageViewHttpActivity.aFileList.
 * newInstance stores the page index and its path in the arguments and sets the source type, which
 * is static and so shared by every page. When the view is made, only the page whose path is the
 * very entry at iImgFocus (compared by reference) recycles the bitmap shown before and loads its
 * own. Sources 0 and 1 decode the path through ImageThreeds; source 2 downloads it with the shared
 * Volley image loader behind a progress dialog and scales it to the screen. Tapping the image or
 * its layout finishes the host activity.
 */
package com.renrono.activityboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.ImageThreeds;

public class ImageDetailFragment extends Fragment {
	public static  final String ARG_OBJECT = "object";
	public ImageView mImageView;
	/**
	 * Static and overwritten by every page in onCreate and onViewCreated, so loadBMP uses the path
	 * of whichever page last set it.
	 */
	public static String sBmpFilePath;
	public int iNum;
	private ProgressDialog pdialog;
	/**
	 * Set by each newInstance call, so the most recent call decides how every page loads.
	 */
	private static int iSource;
	private static final Context context = null;
	/**
	 * One bitmap shared by all pages; a focused page recycles it before loading its own.
	 */
	public static Bitmap bmpFragment;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page number.
	 */
	public static ImageDetailFragment newInstance(int num,int sType) {
		ImageDetailFragment f = new ImageDetailFragment();

		// Supply num input as an argument.
		Bundle args = new Bundle();
		args.putInt("ARG_OBJECT", num);
		args.putString("BMP_PATH", ImageViewHttpActivity.aFileList.get(num));
		f.setArguments(args);
		iSource = sType;

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments the page falls back to index 1 and reads its path straight from
		// aFileList.
		iNum = getArguments() != null ? getArguments().getInt("ARG_OBJECT") : 1;
		sBmpFilePath = getArguments() != null ? getArguments().getString("BMP_PATH") : ImageViewHttpActivity.aFileList.get(iNum);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.img_fragment, container, false);
		View vLayout = v.findViewById(R.id.mainlayout);
		vLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		mImageView = (ImageView) v.findViewById(R.id.img_src);
		mImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The pager creates all pages of a transaction before their views, so this page's own path
		// is taken again here.
		sBmpFilePath = getArguments() != null ? getArguments().getString("BMP_PATH") : ImageViewHttpActivity.aFileList.get(iNum);
		if (sBmpFilePath == ImageViewHttpActivity.aFileList.get(ImageViewHttpActivity.iImgFocus)) {
			// Recycling happens before loadBMP replaces the bitmap; source 2 does not assign
			// bmpFragment, so the recycled one stays in the field.
			if (bmpFragment != null) bmpFragment.recycle();
			loadBMP();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	public void loadBMP()
	{
		// Values other than 0, 1 and 2 load nothing.
		switch (iSource) {
		case 0:
		case 1:
			bmpFragment = ImageThreeds.loadBitmap(sBmpFilePath, false);
			if (bmpFragment != null) mImageView.setImageBitmap(bmpFragment);
			break;
		case 2:
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			pdialog = new ProgressDialog(getActivity(), ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
			pdialog.setMessage(getResources().getString(R.string.downloading_img));
			pdialog.setCancelable(true);
			pdialog.show();
			// An error is only logged and leaves the dialog showing; the dialog is cancelable, so
			// the user can close it.
			ImageFactoryCenter.getInstance().getImageLoader().get(sBmpFilePath, new ImageLoader.ImageListener() 
			{

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("ImageDetailFragment", "onErrorResponse");					
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Bitmap bitmap= response.getBitmap();
					 if(bitmap!=null){
						 Log.w("ImageDetailFragment", "onResponse");
						 // Scales the downloaded bitmap to the screen size held by ImageThreeds,
						 // and the dialog is dismissed only after a non-null bitmap is shown.
						 Bitmap scaleBitmap = ImageFactoryCenter.createScaleBitmapNoRecyle(bitmap,
									(int) ImageThreeds.screen_width,
									(int) ImageThreeds.screen_height); 
						mImageView.setImageBitmap(scaleBitmap);
						if (pdialog.isShowing()) pdialog.dismiss();
					}
				}
            });
		}
	}
}
