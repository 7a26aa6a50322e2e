/*
 * Binds a list of maps to rows of the dating_detail_row layout, showing each entry's photo, name,
 * birthday, sex styling, time and content text. A row view is inflated only when the list has none
 * to recycle; its child views are then cached in a ViewHolder stored as the view's tag, so
 * recycled rows skip the lookups. Every key read in getView must hold a non-null value, because
 * each value is read through toString().
 */
package com.renrono.mihuaer.dating;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.CircleImageViewFromWeb;
import com.renrono.mihuar.util.ImageFactoryCenter;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Map;

public class DatingDetailAdapter extends BaseAdapter {
	
	private String TAG = "DatingDetailAdapter";
	
	/**
	 * The list passed to the constructor is kept by reference, not copied, so the caller's later
	 * edits to it show up once the list view re-reads the adapter.
	 */
	private ArrayList<Map<String, Object>> itemData;
	
	private LayoutInflater inflater = null; 
	
	
	public DatingDetailAdapter(Context mContext, ArrayList<Map<String, Object>> itemList) {
		itemData = itemList;
		inflater = LayoutInflater.from(mContext);
	}
	

	@Override
	public int getCount() {
		return itemData.size();
	}

	@Override
	public Object getItem(int index) {
		return itemData.get(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is just the position, so ids shift whenever rows are inserted or removed.
		return index;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder(); 
		// Only a freshly inflated view has its children looked up; a recycled view brings back the
		// holder it was tagged with.
		if(convertView == null){            
			convertView = inflater.inflate(R.layout.dating_detail_row, null);
			holder.imgItem = (CircleImageViewFromWeb)convertView.findViewById(R.id.imgItem);
			holder.txtName = (TextView)convertView.findViewById(R.id.txtName);
			holder.llGenderAge = (LinearLayout)convertView.findViewById(R.id.llGenderAge);
			holder.imgGender = (ImageView)convertView.findViewById(R.id.imgGender);
			holder.txtAge = (TextView)convertView.findViewById(R.id.txtAge);
			holder.txtTime = (TextView)convertView.findViewById(R.id.txtTime);
			holder.txtMsgtext = (EmojiconTextView)convertView.findViewById(R.id.txtMsgtext);
			
			convertView.setTag(holder);
        } else{
        	holder =(ViewHolder)convertView.getTag();
        } 
		
		holder.imgItem.setImageUrl( itemData.get(index).get("user_photo").toString() , ImageFactoryCenter.getInstance().getImageLoader());
		holder.imgItem.setErrorImageResId(R.drawable.btn_singup_head);
		holder.imgItem.setDefaultImageResId(R.drawable.btn_singup_head);
		holder.txtName.setText(itemData.get(index).get("user_name").toString());
		holder.txtAge.setText(itemData.get(index).get("birthday").toString());

		// Only the text "1" selects the light-blue male styling; any other value, "0" included,
		// gets the pink female styling.
		if (itemData.get(index).get("sex").toString().equals("1"))
		{
			holder.llGenderAge.setBackgroundColor(Color.rgb(178, 227, 255));
			holder.imgGender.setImageResource(R.drawable.ic_person_friendlist_male_v2);
		}
		else
		{
			holder.llGenderAge.setBackgroundColor(Color.rgb(255, 178, 252));
			holder.imgGender.setImageResource(R.drawable.ic_person_friendlist_famale_v2);
		}
		
		holder.txtTime.setText(itemData.get(index).get("time").toString());
		holder.txtMsgtext.setText(itemData.get(index).get("content").toString());
		
		return convertView;
	}

	/**
	 * Holds a row's child views; filled once per inflated view and reused on every later bind.
	 */
	public class ViewHolder{        
		CircleImageViewFromWeb imgItem;
		TextView txtName;
		LinearLayout llGenderAge;
		ImageView imgGender;
		TextView txtAge;
		TextView txtTime;
		EmojiconTextView txtMsgtext;
	} 
}
