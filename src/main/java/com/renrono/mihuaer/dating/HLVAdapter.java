/*
 * Feeds a list view with one row per map in the given list, each row showing a round avatar loaded
 * from the map's "user_photo" URL and a marker circle whose visibility depends on
 * "state_approval". Rows are inflated once and then recycled, with a ViewHolder kept in the view's
 * tag so the views are not looked up again.
 */
package com.renrono.mihuaer.dating;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.CircleImageViewFromWeb;
import com.renrono.mihuar.util.ImageFactoryCenter;

import java.util.ArrayList;
import java.util.Map;

public class HLVAdapter extends BaseAdapter {
	private String TAG="HLVAdapter";
    /**
     * Held by reference, so a caller that changes the list must call notifyDataSetChanged for the
     * rows to follow.
     */
    private ArrayList<Map<String, Object>> itemData;
	
	private LayoutInflater inflater=null; 
	public HLVAdapter(Context context, ArrayList<Map<String, Object>> item) {
        itemData = item;
	    inflater=LayoutInflater.from(context);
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
		return index;
	}
	
	@Override
	public View getView(int index, View view, ViewGroup parent) {	
		// A recycled row's tag replaces this holder, so only freshly inflated rows use it.
		ViewHolder holder = new ViewHolder();
		if (view == null) {	
		     view = inflater.inflate(R.layout.dating_avatar_apply_row, null);
		     holder.imgItem = (CircleImageViewFromWeb)view.findViewById(R.id.imgItem);
		     holder.circleItem = view.findViewById(R.id.circleItem);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		String avatar_url = null;	
		String userID = null;
		String userName = null;
		String user_approval = null;
		// Each map must hold non-null "user_photo", "user_id", "user_name" and "state_approval"
		// values, since toString is called on each one.
		avatar_url = itemData.get(index).get("user_photo").toString();			
		holder.imgItem.setImageUrl(avatar_url, ImageFactoryCenter.getInstance().getImageLoader());
		// The sign-up head drawable is shown both while the image loads and when loading fails.
		holder.imgItem.setErrorImageResId(R.drawable.btn_singup_head);
		holder.imgItem.setDefaultImageResId(R.drawable.btn_singup_head);
		userID = itemData.get(index).get("user_id").toString();	
		userName = itemData.get(index).get("user_name").toString();
		user_approval = itemData.get(index).get("state_approval").toString();
		// Only the string "2" shows the marker. INVISIBLE keeps the marker's space in the layout.
		if(user_approval.equals("2")){
			holder.circleItem .setVisibility(View.VISIBLE);
		}else{
			holder.circleItem .setVisibility(View.INVISIBLE);
		}
    	return view;
	}   	
		
    public class ViewHolder {
    	CircleImageViewFromWeb imgItem; 
    	View circleItem;
	}
	
}
