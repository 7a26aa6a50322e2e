/*
 * Shows another user's profile loaded from the server and lets the viewer send a friend request,
 * open a private chat, open that user's activity or dating lists, or view the avatar full screen.
 * The target id and an optional gender hint come from the fragment arguments in onAttach and
 * onViewCreated. onActivityCreated then checks the host activity and calls getUserProfile, whose
 * callback hands the first record to parseResult. parseResult fills the views and stores the chat
 * fields that GotoPrivateRoom later reads. One listener, ocl, routes every click by view id, and
 * onResume attaches it again to each newly built title bar.
 */
package com.renrono.mihuaer.personal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.renrono.activityboard.ActivityListBoard;
import com.renrono.activityboard.MessageBoardConfig;
import com.renrono.chatroom.ChatRoomConfig;
import com.renrono.chatroom.PrivateRoom;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.dating.DatingListFragment;
import com.renrono.mihuaer.login.InterfaceMain;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentUserProfile extends Fragment {

    private static final String TAG = "FragmentUserProfile";
    /**
     * Bound to the inflated layout in onViewCreated; both ajax calls and parseResult go through
     * it, so they must not run before the view exists.
     */
    private AQuery aq;
    /**
     * Bound to the title view that onResume rebuilds, so it is replaced on every resume.
     */
    private AQuery aq_title;
    /**
     * Hidden through alpha in the profile callback whatever the response, while the two views
     * below are revealed only on error_code 0.
     */
    private ProgressBar pb_loading;
    private FrameLayout fl_bot_tab_holder;
    private ScrollView sv_content;
    /**
     * Sent as target_id in both server requests and passed as user_id to the activity and dating
     * list fragments.
     */
    private String mTargetId;
    private View vTitleView;
    private InterfaceMain mCallback;
    private String OpenfireID;
    private String UserPhoto;
    private String UserName;
    private String UserMihuaID;
    /**
     * Read from the "From_Invite" argument; when true, parseResult shows an invitation dialog once
     * the profile has loaded.
     */
    private boolean isFromInvite = false;

    public FragmentUserProfile() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(getClass().getSimpleName(), "onAttach");
        // The id defaults to an empty string when the argument or the bundle is absent;
        // onViewCreated reads it again.
        mTargetId = getArguments() != null ? getArguments().getString("user_id", "") : "";
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getSimpleName(), "onDestroy");
        // Pops one back-stack entry on destroy, but only when one exists and this fragment was not
        // removed itself (Back has popped its own entry already), and only while the manager can
        // still take a pop (not once its state is saved or it is destroyed).
        FragmentManager fm = getActivity().getSupportFragmentManager();
        int iCount = fm.getBackStackEntryCount();
        if (iCount != 0 && !isRemoving() && !fm.isStateSaved() && !fm.isDestroyed())
            fm.popBackStack();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a fresh title view and installs it as the action bar's custom view,
        // so the back listener must be attached again to the new view.
        vTitleView = Config.getTitleView(getActivity(), getClass().getSimpleName(), 0);
        getActivity().getActionBar().setCustomView(vTitleView);
        aq_title = new AQuery(vTitleView);
        aq_title.id(R.id.iv_back).clicked(ocl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_user_profile, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The three views looked up here are used only by the profile callback in getUserProfile.
        aq = new AQuery(view);
        pb_loading = aq.id(R.id.pb_loading).getProgressBar();
        fl_bot_tab_holder = (FrameLayout) aq.id(R.id.fl_bot_tab_holder).getView();
        sv_content = (ScrollView) aq.id(R.id.sv_content).getView();

        // Arguments are read again here; with no bundle, isFromInvite keeps its false default and
        // mTargetId becomes empty.
        Bundle bundle = getArguments();
        if (bundle == null)
            mTargetId = "";
        else {
            mTargetId = getArguments().getString("user_id", "");
            isFromInvite = bundle.getBoolean("From_Invite");
        }
        // The gender hint sets a first label, icon and colour; parseResult later sets the
        // background colour again from the server's "sex" value, but leaves the label and icon
        // alone.
        if (bundle != null && bundle.containsKey("gender")) {
            // gender 2 is female
            if (bundle.getInt("gender") == Config.GENDER_FEMALE) {
                aq.id(R.id.tv_gender).text(R.string.personal_user_her_profile);
                aq.id(R.id.iv_gender).image(R.drawable.ic_person_friendlist_famale_v2);
                aq.id(R.id.ll_gender).getView().setBackgroundColor(getActivity().getResources().getColor(R.color.gender_tag_bg_female));
            } else {
                aq.id(R.id.tv_gender).text(R.string.personal_user_his_profile);
                aq.id(R.id.iv_gender).image(R.drawable.ic_person_friendlist_male_v2);
                aq.id(R.id.ll_gender).getView().setBackgroundColor(getActivity().getResources().getColor(R.color.gender_tag_bg_male));
            }
        }
        // Set Click Listener
        aq.id(R.id.ll_activity).clicked(ocl);
        aq.id(R.id.ll_date).clicked(ocl);
        aq.id(R.id.iv_avatar).clicked(ocl);
        aq.id(R.id.tv_request).clicked(ocl);
        aq.id(R.id.tv_chat).clicked(ocl);
        aq.id(R.id.tv_delete).clicked(ocl);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // A host that does not implement InterfaceMain makes the cast fail, and that failure
            // is rethrown as a RuntimeException.
            mCallback = (InterfaceMain) getActivity();
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new RuntimeException("Hosting Activity must implement InterfaceMain");
        }
        // Runs after onViewCreated, so aq and the loading views are already set when the request
        // and its callback use them.
        getUserProfile();
    }

    /**
     * Shared by the content views and the title bar's back button; ids with no matching case are
     * ignored.
     */
    private View.OnClickListener ocl = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.tv_chat:
                    // The chat-room flag is cleared before the chat opens, so a later back press
                    // from this profile takes the plain back path.
                    ChatRoomConfig.setFromChatRoom(false);
                    try {
                        GotoPrivateRoom();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.iv_back:
                    // When the profile was not reached from a chat room, back clears
                    // MessageBoardConfig.isFromPersonal and defers to the activity; otherwise it
                    // goes back, clears the flag and opens the private room with this user again.
                    if (ChatRoomConfig.isFromChatRoom() == false) {
                        // The value is only logged.
                        Boolean b = getArguments().getBoolean("Personal");
                        Log.d("back", "getArguments:" + b);
                        MessageBoardConfig.isFromPersonal = false;
                        getActivity().onBackPressed();
                    } else {
                        if (ChatRoomConfig.isFromChatRoom() == true) {
                            getActivity().onBackPressed();
                        }
                        ChatRoomConfig.setFromChatRoom(false);

                        try {
                            GotoPrivateRoom();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case R.id.iv_avatar:
                    showFullScreenAvatar();
                    break;

                case R.id.ll_activity:
                    // Opens the target user's activity list with the same user_id and sets
                    // isFromPersonal, which the back case above resets to false.
                    Fragment fragment = new ActivityListBoard();
                    Bundle b = new Bundle();
                    b.putString("user_id", mTargetId);
                    aq_title.id(R.id.iv_back).clicked(this);
                    MessageBoardConfig.isFromPersonal = true;
                    fragment.setArguments(b);
                    Log.w(TAG, "--------targetid-----" + mTargetId);
                    MihuaerMainFragment mainFragment = MihuaerMainFragment.getInstance();
                    mainFragment.showTargetFragment(fragment, getClass().getSimpleName());
                    mainFragment.showActionBar();
                    break;

                case R.id.ll_date:
                    gotoDatingListFragment();
                    break;

                case R.id.tv_request:
                    sendFriendRequest();
                    break;
            }
        }
    };

    /**
     * OpenfireID, UserPhoto, UserName and UserMihuaID are filled only by parseResult, so they hold
     * profile data only after a successful load; before it no private room is opened.
     */
    private void GotoPrivateRoom() throws UnsupportedEncodingException {
        if (OpenfireID == null)
            return;
        Log.d(getClass().getSimpleName(), OpenfireID);
        Log.d(getClass().getSimpleName(), UserName);

        Intent it_private = new Intent(getActivity(), PrivateRoom.class);
        it_private.putExtra("privateID", OpenfireID);
        it_private.putExtra("firendPhotoUrl", UserPhoto);
        it_private.putExtra("firendName", UserName);
        it_private.putExtra("MihuaID", UserMihuaID);
        // Started through the host activity with request code MihuaerConfig.PrivateRoom, so the
        // result is delivered to the activity rather than to this fragment.
        getActivity().startActivityForResult(it_private, MihuaerConfig.PrivateRoom);
    }

    /**
     * Follows the same steps as the activity-list branch of ocl, but changes no flag and no
     * listener.
     */
    private void gotoDatingListFragment() {
        Fragment fragment = new DatingListFragment();
        Bundle b = new Bundle();
        b.putString("user_id", mTargetId);
        fragment.setArguments(b);
        Log.w(TAG, "--------targetid-----" + mTargetId);
        MihuaerMainFragment mainFragment = MihuaerMainFragment.getInstance();
        mainFragment.showTargetFragment(fragment, getClass().getSimpleName());
        mainFragment.showActionBar();
    }

    private void getUserProfile() {
        final String url = MihuaerConfig.APIHost + "User/getOthersInfo";

        Map<String, Object> params = new HashMap<String, Object>();
        // A missing token is sent as an empty string instead of stopping the request.
        SharedPreferences pref = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        String token = pref.getString("api_token", "");
        params.put("api_token", token);
        params.put("target_id", mTargetId);
        Log.e(TAG, "target_id: " + mTargetId);

        // The callback runs on the main thread, so it may change views directly.
        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject data, AjaxStatus status) {
                // The loader is hidden before the response is checked; on a null response or a
                // non-zero error_code the content alpha is left unchanged.
                pb_loading.setAlpha(0);

                if (data != null) {
                    try {
                        Log.e(TAG, "data: " + data.toString(5));
                        int code = data.getInt("error_code");
                        if (code == 0) {
                            Log.e(TAG, "result ok");
                            sv_content.setAlpha(1);
                            fl_bot_tab_holder.setAlpha(1);
                            // Only the first object of the "data" array is shown; an empty array
                            // throws JSONException, which is caught below.
                            parseResult(data.getJSONArray("data").getJSONObject(0));
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TAG, "null response");
                }

            }
        });
    }

    private void parseResult(JSONObject data) throws JSONException, UnsupportedEncodingException {
        // set avatar

        aq.id(R.id.iv_avatar).image(data.getString("user_photo"), true, false, Config.AVATAR_WIDTH, R.drawable.btn_singup_head, new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView iv, Bitmap bmp, AjaxStatus status) {
                if (bmp != null) {
                    Bitmap circle = Config.getCircleBitmap(bmp);
                    memPut(url, circle);
                    iv.setImageBitmap(circle);
                }
            }
        });

        // set other text
        JSONObject openfireINfO = data.getJSONObject("openfireData");
        // This username becomes the privateID extra in GotoPrivateRoom; a missing openfireData
        // throws before any of the four fields is set.
        OpenfireID = openfireINfO.getString("username");
        UserPhoto = data.getString("user_photo");
        // The name arrives URL-encoded and is decoded as UTF-8, so "a%20b" or "a+b" both show as
        // "a b".
        UserName = URLDecoder.decode(data.getString("user_name"), "UTF-8");
        UserMihuaID = data.getString("user_id");

        aq.id(R.id.tv_name).text(URLDecoder.decode(data.getString("user_name"), "UTF-8"));
        aq.id(R.id.tv_status).text(URLDecoder.decode(data.getString("sign"), "UTF-8"));
        try {
            // Age is the current year minus the first four characters of birthday, with no check
            // on month or day; e.g. a value starting "2000" gives current year − 2000. A value
            // shorter than four characters or not numeric shows "0".
            int birthYear = Integer.valueOf(data.getString("birthday").substring(0, 4));
            int age = Calendar.getInstance().get(Calendar.YEAR) - birthYear;
            aq.id(R.id.tv_age).text(Integer.toString(age));
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            Log.e(TAG, "cannot get age");
            aq.id(R.id.tv_age).text("0");
        }
        // Both counts are put into localized format strings; a missing count throws JSONException
        // and ends the parse.
        aq.id(R.id.tv_activity_count).text(String.format(getString(R.string.personal_activity_count_format),
                data.getInt("user_post_count")));
        aq.id(R.id.tv_date_count).text(String.format(getString(R.string.personal_date_count_format),
                data.getInt("user_invite_count")));

        aq.id(R.id.tv_height).text(data.getString("height"));
        aq.id(R.id.tv_weight).text(data.getString("weight"));

        String[] salary = getResources().getStringArray(R.array.personal_salary);
        // The server value is used directly as an index into the salary array; occupation and
        // relationship below work the same way.
        int salaryIdx = data.getInt("salary");
        aq.id(R.id.tv_salary).text(salary[salaryIdx]);

        try {
            // A missing or non-numeric region_id leaves the location empty, and the rest of the
            // fields are still filled.
            int regionId = data.getInt("region_id");
            aq.id(R.id.tv_location).text(Config.getRegionName(getActivity(), regionId));
        } catch (JSONException e) {
            Log.e(TAG, "cannot get location");
            aq.id(R.id.tv_location).text("");
        }

        String[] occupation = getResources().getStringArray(R.array.personal_occupation);
        int occupationIdx = data.getInt("occupation");
        aq.id(R.id.tv_occupation).text(occupation[occupationIdx]);

        String[] relationship = getResources().getStringArray(R.array.personal_relationship);
        int relationshipIdx = data.getInt("relationship");
        aq.id(R.id.tv_relationship_status).text(relationship[relationshipIdx]);

        // A numeric value is used as an index; otherwise "y" (any case) maps to index 2, "n" to
        // index 1 and anything else to 0, so "Y" shows drinking[2].
        String drinkingIdx = data.getString("drinking");
        String[] drinking = getResources().getStringArray(R.array.personal_drinking);
        try {
            aq.id(R.id.tv_drinking_habit).text(drinking[Integer.valueOf(drinkingIdx)]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            if (drinkingIdx.toLowerCase().equals("y")) {
                aq.id(R.id.tv_drinking_habit).text(drinking[2]);
            }else if (drinkingIdx.toLowerCase().equals("n")) {
                aq.id(R.id.tv_drinking_habit).text(drinking[1]);
            }else {
                aq.id(R.id.tv_drinking_habit).text(drinking[0]);
            }
        }

        // Same mapping as drinking: a number indexes the array directly; "y" gives 2, "n" gives 1,
        // anything else gives 0.
        String smokeIdx = data.getString("smoke");
        String[] smoking = getResources().getStringArray(R.array.personal_smoking);
        try {
            aq.id(R.id.tv_smoking_habit).text(smoking[Integer.valueOf(smokeIdx)]);
        } catch (NumberFormatException e) {
            //work around with special String
            e.printStackTrace();
            if (smokeIdx.toLowerCase().equals("y")) {
                aq.id(R.id.tv_smoking_habit).text(smoking[2]);
            }else if (smokeIdx.toLowerCase().equals("n")) {
                aq.id(R.id.tv_smoking_habit).text(smoking[1]);
            }else {
                aq.id(R.id.tv_smoking_habit).text(smoking[0]);
            }
        }

        // The same decoded "sign" value fills both tv_status and tv_signature.
        aq.id(R.id.tv_signature).text(URLDecoder.decode(data.getString("sign"), "UTF-8"));
        // set friendship status

        int friendStatus = data.getInt("state");
        // Sent and received requests fall through to the same pending display; a state matching no
        // case leaves the three views as the layout set them.
        switch (friendStatus) {
            // not friend yet
            case Config.REQUEST_NONE:
                aq.id(R.id.tv_pending).gone();
                aq.id(R.id.tv_request).visible();
                aq.id(R.id.ll_bot_tab).gone();
                break;
            // send friend request already
            case Config.REQUEST_SENT:
                // receive friend request already
            case Config.REQUEST_RECEIVED:
                aq.id(R.id.tv_pending).visible();
                aq.id(R.id.tv_request).gone();
                aq.id(R.id.ll_bot_tab).gone();
                break;
            // friend already
            case Config.REQUEST_FRIEND:
                aq.id(R.id.tv_pending).gone();
                aq.id(R.id.tv_request).gone();
                aq.id(R.id.ll_bot_tab).visible();
                break;
        }

        // set gender by user gender, not by gender set on last page
        if (data.getInt("sex") == Config.GENDER_FEMALE)
            aq.id(R.id.ll_gender).getView().setBackgroundColor(getActivity().getResources().getColor(R.color.gender_tag_bg_female));
        else
            aq.id(R.id.ll_gender).getView().setBackgroundColor(getActivity().getResources().getColor(R.color.gender_tag_bg_male));

        // show message for friend request notification
        if (isFromInvite) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(aq.id(R.id.tv_name).getText() + " 想邀請你成為好友!")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows whatever the avatar currently holds: the circular bitmap after a load, or the
     * placeholder before one. A null drawable shows nothing, and a drawable that is not a
     * BitmapDrawable is caught as a ClassCastException and skipped.
     */
    private void showFullScreenAvatar() {
        try {
            Drawable d = aq.id(R.id.iv_avatar).getImageView().getDrawable();
            if (d != null) {
                BitmapDrawable bd = (BitmapDrawable) d;
                Bitmap b = bd.getBitmap();

                DialogFragment newFragment = new FragmentImageDisplay(b);
                newFragment.show(getActivity().getSupportFragmentManager(), FragmentImageDisplay.class.getSimpleName());
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends action 1 for target_id; a short loading toast appears at once, before the response
     * arrives.
     */
    private void sendFriendRequest() {
        Toast.makeText(getActivity(), R.string.dialog_message_loading, Toast.LENGTH_SHORT).show();

        final String url = MihuaerConfig.APIHost + "User/applyFriend";

        Map<String, Object> params = new HashMap<String, Object>();
        SharedPreferences pref = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        String token = pref.getString("api_token", "");
        params.put("api_token", token);
        params.put("target_id", mTargetId);
        params.put("action", 1);
        Log.e(TAG, "target_id: " + mTargetId);

        aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject data, AjaxStatus status) {

                if (data != null) {
                    try {
                        Log.e(TAG, "data: " + data.toString(5));
                        int code = data.getInt("error_code");
                        // On success the buttons switch to the pending state, as REQUEST_SENT does
                        // in parseResult, without reloading the profile; a non-zero code changes
                        // nothing.
                        if (code == 0) {
                            Log.e(TAG, "result ok");
                            Toast.makeText(getActivity(), R.string.toast_friend_request_sent, Toast.LENGTH_SHORT).show();

                            aq.id(R.id.tv_request).gone();
                            aq.id(R.id.tv_pending).visible();
                        }
                    } catch (
                            JSONException e
                            )

                    {
                        e.printStackTrace();
                    }
                } else

                {
                    Log.e(TAG, "null response");
                }

            }
        });

    }

}
