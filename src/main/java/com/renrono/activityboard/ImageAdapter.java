package com.renrono.activityboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.LoaderImageView;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

	private Context context;
	ArrayList<String> dataPath;
	private ImageFactoryCenter imgFC;
	private static final int TYPE_Default = 0;
	private static final int TYPE_NORMAL = 1;
	private boolean EnableDefaultImage;
	private DisplayMetrics metrics;
	private int tMaxCount = TYPE_NORMAL + 1;
	private int maxWidth;
	private int maxHeigh;

	public ImageAdapter(Context con, ArrayList<String> dataT) {
		dataPath = dataT;
		context = con;
		metrics = new DisplayMetrics();
		// The context must be an Activity, since the cast is needed to read the screen size.
		Activity ac = (Activity) context;
		Class<?> callClass = context.getClass();
		ac.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		imgFC = new ImageFactoryCenter();
		// The class check is exact, so a subclass of CreateActivity gets the network layout.
		if (callClass == CreateActivity.class) {
			EnableDefaultImage = true;
			maxWidth = metrics.widthPixels / 3 ;
			maxHeigh = metrics.heightPixels / 3;
		}
		else{
			EnableDefaultImage = false;		
			// The size is read once: adding images later does not switch a single 360×210 cell to
			// 158×158.
			if (dataPath.size() > 1) {
				maxWidth = 158;
				maxHeigh = 158;
			} else {
				maxWidth = 360;
				maxHeigh = 210;
			}
		}
		imgFC.setMaxSize(maxWidth, maxHeigh);
	}

	@Override
	public int getViewTypeCount() {
		return tMaxCount;
	}

	@Override
	public int getItemViewType(int position) {
		// In picker mode with 3 paths the count is 4, positions 0–2 are normal and position 3 is
		// the default cell; with no paths the single position 0 is the default cell.
		int type = TYPE_NORMAL;
		if (EnableDefaultImage) {
			if (dataPath.size() == 0) {
				type = position == 0 ? TYPE_Default : TYPE_NORMAL;
			} else {
				type = position > dataPath.size() - 1 ? TYPE_Default : TYPE_NORMAL;
			}
		}
		return type;
	}

	@Override
	public int getCount() {
		return EnableDefaultImage ? dataPath.size() + 1 : dataPath.size();
	}

	private void showlog(String string) {
		Log.d("imgada", string);
	}

	@Override
	public String getItem(int position) {
		// Only positions below dataPath.size() have a path; the extra picker cell has none.
		return dataPath.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);

		final ViewHolder localViewHolder;
		// Views are reused through their tag, so each bind below must set size and image again for
		// the new position.
		if (convertView == null) {
			convertView = (LayoutInflater.from(context)).inflate(
					R.layout.upload_gallery_item_network, null);
			localViewHolder = new ViewHolder();
			localViewHolder.imgDot_network = (NetworkImageView) convertView
					.findViewById(R.id.niv_msgboard_img_item);
			convertView.setTag(localViewHolder);
		} else
			localViewHolder = (ViewHolder) convertView.getTag();

		/***
		 * Get the LayoutParams calculate the size of image
		 */
		ViewGroup.LayoutParams lp = localViewHolder.imgDot_network.getLayoutParams();
		lp.width = maxWidth;
		lp.height = maxHeigh;
		/***
		 * setImagePath 根据ViewType 确定显示资源
		 */
		if (type == TYPE_Default) {
			// With six or more paths the trailing cell gets no add-picture image set.
			if (dataPath.size() < 6)
				localViewHolder.imgDot_network
						.setDefaultImageResId(R.drawable.btn_dynamic_release_addpic);
		} else {
			String url = dataPath.get(position);
			if (EnableDefaultImage) {
				String locUrl = "file://" + url;
				localViewHolder.urlPath = url;
				localViewHolder.imgDot_network.setImageUrl(locUrl,
						ImageFactoryCenter.getInstance().getImageLoader());
				localViewHolder.imgDot_network
						.setScaleType(ImageView.ScaleType.CENTER_CROP);

			} else {
				localViewHolder.urlPath = url;
				// The suffix is appended to the raw URL, so a path that already has a query string
				// gets a second "?".
				localViewHolder.imgDot_network.setImageUrl(url + "?type=s",
						ImageFactoryCenter.getInstance().getImageLoader());
				localViewHolder.imgDot_network
						.setErrorImageResId(R.drawable.bg_placeholder_square);
				localViewHolder.imgDot_network
						.setDefaultImageResId(R.drawable.bg_placeholder_square);
			}
		}
		return convertView;
	}

	static class ViewHolder {
		LoaderImageView imgDot;
		NetworkImageView imgDot_network;
		String urlPath;
		Bitmap bmImg;
	}
}
