/*
 * Shows the signed-in user's friend list fetched from the server and lets the user open a friend's
 * profile or a connections screen. onActivityCreated builds the title bar and adapter, then posts
 * the stored api_token to User/getMyfriendList. The callback refills the shared mFriendList and
 * notifies the adapter. onResume calls setUpView again, which installs a new adapter over the same
 * list. Rows reuse views through a ViewHolder, and each avatar is tagged with its Friend so a tap
 * opens that profile.
 */
package com.renrono.mihuaer.personal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.login.InterfaceMain;
import com.renrono.mihuaer.personal.object.Friend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFriendList extends Fragment{
    private static final String TAG = FragmentFriendList.class.getSimpleName();
    /**
     * Taken from the host activity in setUpView and used to open the connections screen.
     */
    private InterfaceMain mCallback;
    private AQuery aq, aq_title;
    private View vTitleView;
    /**
     * One list instance backs every adapter setUpView creates; parseFriendList changes it in place
     * so the current adapter sees new data after notifyDataSetChanged.
     */
    private ArrayList<Friend> mFriendList = new ArrayList<>();
    private ListViewAdapter mListViewAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(this.getClass().getSimpleName(), "onResume");
        setUpView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(this.getClass().getSimpleName(), "onViewCreated");
        // aq must be set here before onActivityCreated calls setUpView, which binds the adapter
        // through it.
        aq = new AQuery(view);
        // Connections
        aq.id(R.id.ll_connection).clicked(ocl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(this.getClass().getSimpleName(), "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // setUpView also runs from onResume, so each call installs a fresh title view and adapter
        // over the same list.
        setUpView();
        // The fetch happens once per activity creation, not on each resume.
        getFriendList();
    }

    private void setUpView() {
        vTitleView = Config.getTitleView(getActivity(), this.getClass().getSimpleName(), 0);
        getActivity().getActionBar().setCustomView(vTitleView);

        try {
            // A host that does not implement InterfaceMain is turned into a RuntimeException with
            // a readable message.
            mCallback = (InterfaceMain) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new RuntimeException("Hosting Activity must implement InterfaceMain");
        }

        // Resource id 0 is passed because getView inflates its own row layout and never uses the
        // adapter's resource.
        mListViewAdapter = new ListViewAdapter(getActivity(), 0, mFriendList);
        aq.id(R.id.lv_friend).adapter(mListViewAdapter);

        aq_title = new AQuery(vTitleView);
        aq_title.id(R.id.iv_back).clicked(ocl);
    }

    private void getFriendList() {
        String URL = MihuaerConfig.APIHost + "User/getMyfriendList";

        Map<String, Object> params = new HashMap<String, Object>();
        // If no token is stored, an empty string is sent as api_token.
        SharedPreferences pref = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        String api_token = pref.getString("api_token", "");
        params.put("api_token", api_token);
        // Logs only the parameter names, not the token value.
        Log.e(TAG, "params: " + params.keySet());
        aq.ajax(URL, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject data, AjaxStatus status) {
                Log.e(TAG, "url: " + url);
                // A null body means the request failed or returned no JSON; the list is then left
                // as it was.
                if (data != null) {
                    try {
                        Log.e(TAG, "data: " + data.toString(5));
                        int error_code = data.getInt("error_code");
                        // Only error_code 0 counts as success; any other code leaves the list
                        // unchanged. A missing error_code or data field throws JSONException,
                        // which is caught and logged.
                        if (error_code == 0) {
                            parseFriendList(data);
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

    private void parseFriendList(JSONObject data) throws JSONException {
        // Clearing first makes a repeated fetch replace entries instead of appending to them.
        mFriendList.clear();
        JSONArray dataArray = data.getJSONArray("data");
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject myobj = dataArray.getJSONObject(i);
            mFriendList.add(new Friend(myobj));
        }

        // With an empty data array the no-data label is made visible while the list stays empty.
        if (mFriendList.size() == 0) {
            aq.id(R.id.tv_no_data).visible();
        }

        mListViewAdapter.notifyDataSetChanged();
    }

    private View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    getActivity().onBackPressed();
                    break;
                case R.id.ll_connection:
                    mCallback.showFullFragment(new FragmentConnection(), FragmentConnection.class.getSimpleName());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Attached to each row's avatar: reads the Friend that getView stored in the avatar's tag and
     * opens that user's profile with their id and gender as arguments.
     */
    private View.OnClickListener list_ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Friend mFriend = (Friend) v.getTag();
            Fragment fragment = new FragmentUserProfile();
            Bundle args = new Bundle();
            args.putString("user_id", mFriend.mId);
            args.putInt("gender", mFriend.mGender);
            fragment.setArguments(args);
            // This casts the activity to MihuaerMainFragment, so the host must be that type as
            // well as an InterfaceMain.
            MihuaerMainFragment mainFragment = (MihuaerMainFragment) getActivity();
            mainFragment.showTargetFragment(fragment, this.getClass().getSimpleName());
        }
    };

    private class ListViewAdapter extends ArrayAdapter<Friend> {
        private LayoutInflater inflater;
        private AQuery aq;

        /**
         * This AQuery is built from the context, not a view; getView re-points it at each row with
         * recycle.
         */
        public ListViewAdapter(Context context, int resource, List<Friend> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
            aq = new AQuery(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // A row is inflated only when there is nothing to reuse; its child views are looked up
            // once and kept in a ViewHolder stored as the row's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_personal_friend, parent, false);

                holder = new ViewHolder();
                holder.iv_avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
                // Set once per inflated row; the Friend it acts on comes from the tag refreshed at
                // the end of getView.
                holder.iv_avatar.setOnClickListener(list_ocl);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
                holder.ll_gender = (LinearLayout) convertView.findViewById(R.id.ll_gender);
                holder.iv_gender = (ImageView) convertView.findViewById(R.id.iv_gender);
                holder.tv_age = (TextView) convertView.findViewById(R.id.tv_age);
                holder.tv_online_status = (TextView) convertView.findViewById(R.id.tv_online_status);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Points the adapter's AQuery at this row so the image calls below target the reused
            // view.
            aq.recycle(convertView);

            Friend data = getItem(position);
            try {
                // Name and status arrive URL-encoded; a decode failure is only logged, leaving
                // whatever text the reused row already showed.
                holder.tv_name.setText(URLDecoder.decode(data.mName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                holder.tv_status.setText(URLDecoder.decode(data.mStatus, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            holder.tv_age.setText(Integer.toString(data.mAge));
            // Any gender value other than GENDER_FEMALE gets the male icon and colour.
            if (data.mGender == Config.GENDER_FEMALE) {
                holder.iv_gender.setImageResource(R.drawable.ic_person_friendlist_famale_v2);
                holder.ll_gender.setBackgroundColor(getActivity().getResources().getColor(R.color.gender_tag_bg_female));
            } else {
                holder.iv_gender.setImageResource(R.drawable.ic_person_friendlist_male_v2);
                holder.ll_gender.setBackgroundColor(getActivity().getResources().getColor(R.color.gender_tag_bg_male));
            }

            if (data.mOnlineStatus) {
                holder.tv_online_status.setText(R.string.personal_online);
            } else {
                holder.tv_online_status.setText(R.string.personal_offline);
            }
            holder.tv_online_status.setSelected(data.mOnlineStatus);

            Bitmap bmp = null;
            // Checks AQuery's memory cache at target width 100 first; a hit is shown directly
            // without a network request.
            bmp = aq.getCachedImage(data.mAvatarUrl, 100);
            if (bmp != null) {
                aq.id(holder.iv_avatar).image(bmp);
            } else {
                // On a miss the image is fetched with memory caching on and file caching off, at
                // target width 100, with btn_singup_head as the fallback image.
                aq.id(holder.iv_avatar).image(data.mAvatarUrl, true, false, 100, R.drawable.btn_singup_head, new BitmapAjaxCallback(){
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bmp, AjaxStatus status) {
                        // A null bitmap means the load failed, so nothing is cached or set here.
                        if (bmp != null) {
                            // Cache and show the avatar cropped to a circle
                            Bitmap newbmp = Config.getCircleBitmap(bmp);
                            memPut(url, newbmp);
                            iv.setImageBitmap(newbmp);
                        }
                    }
                });
            }

            // Set on every bind, so a reused row's avatar always refers to the Friend it now
            // shows.
            holder.iv_avatar.setTag(data);

            return convertView;
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it only caches one row's child views.
     */
    private static class ViewHolder {
        public ImageView iv_avatar;
        public TextView tv_name;
        public TextView tv_status;
        public LinearLayout ll_gender;
        public ImageView iv_gender;
        public TextView tv_age;
        public TextView tv_online_status;
    }
}
