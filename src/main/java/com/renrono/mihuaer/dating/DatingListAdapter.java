/*
 * Binds invitation rows of the dating_list_row layout: the poster's photo, name and age, a
 * relative publish time, the content, movie, region and theater ids, the invite time, icons for
 * invite way, target and maximum count, the address, and view, apply and comment counts. Rows are
 * recycled through a ViewHolder kept in each view's tag. Tapping a row's photo stores that row's
 * user_id in selectedItem, readable through getItems(). It then either switches the host's TabHost
 * to tab 3 when the id is the current user's, or opens FragmentUserProfile for anyone else. Both
 * paths cast the constructor's Context to MihuaerMainFragment, so the adapter must be built with
 * that host.
 */
package com.renrono.mihuaer.dating;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.personal.FragmentUserProfile;
import com.renrono.mihuar.util.CircleImageViewFromWeb;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.MihuaUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * Binds invitation rows, one map per row. Every key read here except address and invite_apply_count
 * must hold a non-null value, because each is read through toString().
 */
public class DatingListAdapter extends BaseAdapter {

	private String TAG = "DatingListAdapter";

	/**
	 * Null until a photo is tapped; afterwards it holds the user_id of the most recently tapped
	 * row.
	 */
	private String selectedItem;

	private Context ctx;
	private DatingListFragment fragment;

	private ArrayList<Map<String, Object>> itemData;

	private LayoutInflater inflater = null;

	/**
	 * Fetched once, when the adapter is created; the photo click compares tapped ids against its
	 * user id.
	 */
	private PersonalItem personaldata = MihuaerConfig.getPersonalData();

	public DatingListAdapter(Context mContext,
			ArrayList<Map<String, Object>> itemList, DatingListFragment frg) {
		ctx = mContext;
		itemData = itemList;
		inflater = LayoutInflater.from(ctx);
		fragment = frg;
	}

	public String getItems() {
		return selectedItem;
	}

	/**
	 * Returns the row's map typed as such, so callers need no cast.
	 */
	@Override
	public Map<String, Object> getItem(int index) {
		return this.itemData.get(index);
	}

	@Override
	public int getCount() {
		return this.itemData.size();
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		// Only a freshly inflated view looks up its children; a recycled one reuses the holder
		// from its tag.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.dating_list_row, null);
			holder.imgItem = (CircleImageViewFromWeb) convertView
					.findViewById(R.id.imgItem);
			holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
			holder.imgGender = (ImageView) convertView
					.findViewById(R.id.imgGender);
			holder.txtAge = (TextView) convertView.findViewById(R.id.txtAge);
			holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.txtContent);
			holder.txtMovie = (TextView) convertView
					.findViewById(R.id.txtMovie);
			holder.txtPlace = (TextView) convertView
					.findViewById(R.id.txtPlace);
			holder.txtTheater = (TextView) convertView
					.findViewById(R.id.txtTheater);
			holder.txtDateTime = (TextView) convertView
					.findViewById(R.id.txtDateTime);
			holder.imgInviteWay = (ImageView) convertView
					.findViewById(R.id.imgInviteWay);
			holder.imgInviteTarget = (ImageView) convertView
					.findViewById(R.id.imgInviteTarget);
			holder.imgInviteMaxCount = (ImageView) convertView
					.findViewById(R.id.imgInviteMaxCount);
			holder.txtAddress = (TextView) convertView
					.findViewById(R.id.txtAddress);
			holder.txtViewCount = (TextView) convertView
					.findViewById(R.id.txtViewCount);
			holder.txtInviteApplyCount = (TextView) convertView
					.findViewById(R.id.txtInviteApplyCount);
			holder.txtCommentCount = (TextView) convertView
					.findViewById(R.id.txtCommentCount);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.imgItem.setImageUrl(this.itemData.get(index).get("user_photo")
				.toString(), ImageFactoryCenter.getInstance().getImageLoader());
		holder.imgItem.setErrorImageResId(R.drawable.btn_singup_head);
		holder.imgItem.setDefaultImageResId(R.drawable.btn_singup_head);

		// The listener is replaced on every bind, so a recycled view always acts on the index it
		// currently shows, not the row it first displayed.
		holder.imgItem.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
				
				selectedItem = itemData.get(index).get("user_id").toString();
				
				Log.e(TAG, "selectedItem:" + selectedItem);		
			
				// compareTo returns 0 only for equal strings, so only an exact match with the
				// current user's id takes the own-page path.
				if(selectedItem.compareTo(personaldata.getUserid())==0){
				
					gotoPersonalPage(personaldata.getUserid());
				}
				else{
					gotoOtherPersonalPage(selectedItem);
				}			
			}
		});		
		holder.txtName.setText(this.itemData.get(index).get("user_name")
				.toString());
		holder.txtAge.setText(this.itemData.get(index).get("birthday")
				.toString());

		if (this.itemData.get(index).get("sex").toString().equals("1")) {
			holder.txtAge.setTextColor(Color.rgb(178, 227, 255));
			holder.imgGender
					.setImageResource(R.drawable.ic_dynamic_male);
		} else {
			holder.txtAge.setTextColor(Color.rgb(255, 178, 252));
				holder.imgGender
						.setImageResource(R.drawable.ic_dynamic_famale);
		}

		// publish time is in seconds
		String publishTime = this.itemData.get(index).get("time").toString();
		// Seconds become milliseconds: "1400000000" gives 1400000000000. Text that is not a whole
		// number makes Long.valueOf throw.
		long ltime = Long.valueOf(publishTime) * 1000;
		String cTime = MihuaUtil.DateDistance(ltime);

		holder.txtTime.setText(cTime);

		holder.txtContent.setText(this.itemData.get(index).get("content")
				.toString());
		
		holder.txtMovie.setText(this.itemData.get(index).get("movie_id")
				.toString());
		holder.txtPlace.setText(this.itemData.get(index).get("region_id")
				.toString());
		holder.txtTheater.setText(this.itemData.get(index).get("theater_id")
				.toString());
		holder.txtDateTime.setText(this.itemData.get(index)
				.get("invite_time_str").toString());

		// "0" shows ic_person_mytreat, "1" shows ic_person_treatme, and any other text falls
		// through to ic_person_aa.
		if (this.itemData.get(index).get("invite_way").toString().equals("0")) {
			holder.imgInviteWay.setImageResource(R.drawable.ic_person_mytreat);
		} else if (this.itemData.get(index).get("invite_way").toString()
				.equals("1")) {
			holder.imgInviteWay.setImageResource(R.drawable.ic_person_treatme);
		} else {
			holder.imgInviteWay.setImageResource(R.drawable.ic_person_aa);
		}

		// "0" shows ic_person_onlyboy, "1" shows ic_person_onlygirl, and any other text shows
		// ic_person_unlimitedsex.
		if (this.itemData.get(index).get("invite_target").toString()
				.equals("0")) {
			holder.imgInviteTarget
					.setImageResource(R.drawable.ic_person_onlyboy);
		} else if (this.itemData.get(index).get("invite_target").toString()
				.equals("1")) {
			holder.imgInviteTarget
					.setImageResource(R.drawable.ic_person_onlygirl);
		} else {
			holder.imgInviteTarget
					.setImageResource(R.drawable.ic_person_unlimitedsex);// unlimited
		}

		// An empty value (DWDating marks it with the key's name) or the text "null" leaves the icon
		// cleared and is only logged. Any other text must parse as an int, or Integer.valueOf throws.
		String strType = this.itemData.get(index).get("invite_max_count").toString();
		
		// Cleared first, so a recycled row does not keep the previous row's icon when this value
		// is skipped or out of range.
		holder.imgInviteMaxCount.setImageDrawable(null);
		if ((strType.isEmpty()==false)&&(!"null".equals(strType))&&(!"invite_max_count".equals(strType))&&(strType!=null))
		{
			// For example, "3" parses to 3 and selects ic_person_only3.
			int type = Integer.valueOf(strType);
		
			// 0 means unlimited and 1 to 10 map to the matching icon. Values outside 0 to 10 leave
			// the icon cleared.
			switch (type) 
			{
			case 0:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_unlimitednumbers);// unlimited

				break;
	
			case 1:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only1);
				
				break;
			case 2:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only2);
	
				break;				
			case 3:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only3);
	
				break;
				
			case 4:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only4);
	
				break;
				
			case 5:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only5);
	
				break;
				
			case 6:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only6);
	
				break;
				
			case 7:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only7);
	
				break;
				
			case 8:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only8);
	
				break;
				
			case 9:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only9);
				
				break;
				
			case 10:
				holder.imgInviteMaxCount
						.setImageResource(R.drawable.ic_person_only10);
	
				break;
			default:
				break;
			}
		}
		else
		{
			Log.e(TAG, "null issue!");
		}
		
		// equals compares against the raw object, so only a String equal to "address" counts as a
		// placeholder; a null value also falls back to "n/a".
		if ((this.itemData.get(index).get("address")!=null)&&(!"address".equals(this.itemData.get(index).get("address"))))
		{
			holder.txtAddress.setText(this.itemData.get(index).get("address").toString());	
		}	
		else
		{
			holder.txtAddress.setText("n/a");	
		}
		
		// view_count and comment_count are read through toString(), so both must be present in
		// every row map.
		holder.txtViewCount.setText(this.itemData.get(index)
				.get("view_count").toString());

		// The count is set only when present, non-empty and not "null"; otherwise the field is
		// emptied.
		if ((this.itemData.get(index).get("invite_apply_count")!=null)&&(this.itemData.get(index).get("invite_apply_count").toString().isEmpty()==false)&&(!"null".equals(this.itemData.get(index).get("invite_apply_count"))))
		{
			holder.txtInviteApplyCount.setText(this.itemData.get(index)
					.get("invite_apply_count").toString());
		}
		else
		{
			Log.e(TAG, "null issue!");
			// Setting empty text clears a count left over from the recycled row's previous
			// binding.
			holder.txtInviteApplyCount.setText("");
		}
			
		holder.txtCommentCount.setText(this.itemData.get(index)
				.get("comment_count").toString());

		return convertView;
	}

	/**
	 * Caches a row's child views; filled once per inflated view.
	 */
	public class ViewHolder {
		CircleImageViewFromWeb imgItem;
		TextView txtName;
		ImageView imgGender;
		TextView txtAge;
		TextView txtTime;
		TextView txtContent;
		TextView txtMovie;
		TextView txtPlace;
		TextView txtTheater;
		TextView txtDateTime;
		ImageView imgInviteWay;
		ImageView imgInviteTarget;
		ImageView imgInviteMaxCount;
		TextView txtAddress;
		TextView txtViewCount;
		TextView txtInviteApplyCount;
		TextView txtCommentCount;
	}

	/**
	 * Passes the id to FragmentUserProfile under the "user_id" argument key, then asks the host to
	 * show that fragment, tagged with this adapter's simple class name.
	 */
	public void gotoOtherPersonalPage(String selecteduserid) {
		Log.w(TAG, "---other----"+selecteduserid);

		Fragment targetUserFragment = new FragmentUserProfile();
		
		Bundle bundle = new Bundle();
		bundle.putString("user_id", selecteduserid);
		targetUserFragment.setArguments(bundle);

		((MihuaerMainFragment)ctx).showTargetFragment(
					targetUserFragment,
					this.getClass().getSimpleName());
	}

	/**
	 * The id is only logged; the method just selects the tab at index 3 in the host's
	 * android.R.id.tabhost.
	 */
	public void gotoPersonalPage(String selecteduserid) {
		Log.w(TAG, "---personal----"+selecteduserid);
		TabHost tabHost = (TabHost) ((MihuaerMainFragment)ctx).findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(3);

	}

}
