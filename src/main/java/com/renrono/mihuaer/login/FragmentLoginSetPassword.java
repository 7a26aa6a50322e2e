/*
 * Runs a phone sign-up screen. The user enters an 11-character phone number and asks the server
 * for an SMS code, then enters that code and a password of at least 6 characters. Every button
 * goes through one click listener. A successful code request starts a countdown task that relabels
 * the get-code button once a second. Register first verifies the code with the server and, only
 * when that succeeds, posts the registration. The registration stores the returned token and chat
 * credentials in shared preferences, asks the host activity to upload profiles and load regions,
 * and then opens the avatar fragment.
 */
package com.renrono.mihuaer.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLoginSetPassword extends Fragment {
    private static final String TAG = FragmentLoginSetPassword.class.getSimpleName();
    /**
     * Starting value for the countdown in seconds; the task publishes 60 down to 0, so the button
     * comes back after about 61 seconds.
     */
    private static final int DOWNCOUNT_LIMIT = 60;
    private AQuery aq;
    /**
     * Set in onActivityCreated by casting the host activity; it stays null if the host does not
     * implement InterfaceMain.
     */
    private InterfaceMain mCallback;
    private EditText et_phone;
    private EditText et_verify_code;
    private EditText et_password;
    /**
     * Kept so a new countdown or onDestroy can cancel the one already running.
     */
    private DownCountTask mDownCountTask;
    private String strFromInvite;

    /**
     * Shared by the back, get-code, register and note views and dispatched by view id; the note
     * view has no case, so its clicks fall through with no effect.
     */
    private View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.iv_back:
                    // Hides the keyboard before going back so it does not stay open over the
                    // previous screen.
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et_phone.getWindowToken(), 0);
                    getActivity().onBackPressed();
                    break;
                case R.id.tv_get_code:
                    // Only the length is checked, so any 11 characters pass, not just digits.
                    if(et_phone.getText().length()!=11){
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_invalid_phone)
                                .setMessage(R.string.dialog_message_invalid_phone)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }else{
                        //disable button to prevent click 2 times.
                        v.setEnabled(false);
                        // The button is enabled again by the request callback on failure, or by
                        // the countdown when it ends.
                        getSMSCode();
                    }
                    break;
                case R.id.tv_register:
                    // Checks run in order: phone length, then a non-empty code, then a password of
                    // at least 6 characters. The first one that fails shows its dialog, and the
                    // server is contacted only when all pass.
                    if(et_phone.getText().length()!=11){
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_invalid_phone)
                                .setMessage(R.string.dialog_message_invalid_phone)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }else if(et_verify_code.getText().length() == 0){
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_invalid_code)
                                .setMessage(R.string.dialog_message_invalid_code)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }else if(et_password.getText().length() < 6){
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.dialog_title_invalid_code)
                                .setMessage(R.string.dialog_message_invalid_password)
                                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }else{
                        // Registration happens only from inside the verification callback, so an
                        // unverified code never reaches the register call.
                        verifyCode();
                    }
                    break;

            }
        }
    };

    /**
     * The placeholders are, in order, the phone, the send time, the MD5 fingerprint and the check
     * type; getSMSCode always passes 0 for the check type.
     */
    private final String URL_GET_SMS_CODE = MihuaerConfig.APIHost+ "User/requestSMSVerifyCode?mobile_no=%1$s&sendtime=%2$s&fingerprint=%3$s&check_type=%4$s";
    /**
     * The same formatted time string is both sent as sendtime and hashed into the fingerprint, so
     * both values describe one instant.
     */
    private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final String URL_VERIFY_CODE = MihuaerConfig.APIHost + "User/verifySMSCode?mobile_no=%1$s&sms_code=%2$s";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //check if it has come from invited activity
        Bundle bundle = getArguments();
        // Arguments are optional; without them the invite target stays null.
        if(bundle != null){
            Log.w(TAG, "~~~~~onCreateView~~ invite target ~~~~" + bundle.getString("strTargetId"));
            strFromInvite = bundle.getString("strTargetId");
        }
        return inflater.inflate(R.layout.fragment_login_set_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // AQuery is bound to this fragment's root view, so each id lookup below searches only this
        // layout.
        aq = new AQuery(view);
        aq.id(R.id.iv_back).clicked(ocl);
        aq.id(R.id.tv_get_code).clicked(ocl);
        aq.id(R.id.tv_register).clicked(ocl);
        aq.id(R.id.tv_note).clicked(ocl);

        et_phone = aq.id(R.id.et_phone).getEditText();
        et_verify_code = aq.id(R.id.et_verify_code).getEditText();
        et_password = aq.id(R.id.et_password).getEditText();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            // If the host does not implement InterfaceMain, only a stack trace is printed and the
            // fragment carries on.
            mCallback = (InterfaceMain)getActivity();
        }catch (ClassCastException cce){
            cce.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the background loop so it no longer posts label updates after the fragment is
        // gone.
        if(mDownCountTask != null){
            mDownCountTask.cancel(true);
        }
        super.onDestroy();
    }

    private class DownCountTask extends AsyncTask<Integer, Integer, Void>{

        @Override
        protected Void doInBackground(Integer... params) {
            // With 60, it publishes 60, 59, … 0, sleeping one second after each value, then
            // returns.
            for(int i = params[0]; i>=0; i--){
               publishProgress(i);
                try {
                    // cancel(true) interrupts this sleep, which lands in the catch and leaves the
                    // loop at once.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
                // Covers a cancel that arrives between sleeps. A cancelled task goes to
                // onCancelled instead of onPostExecute, so the label is not reset.
                if(isCancelled()){
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // With 59, the button reads " (59) s".
            aq.id(R.id.tv_get_code).text(" ("+ values[0] + ") s");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs only when the count finishes normally; it restores the original label and lets
            // the user request again.
            aq.id(R.id.tv_get_code).text(R.string.login_get_verify_code);
            aq.id(R.id.tv_get_code).enabled(true);
        }
    }
    private void getSMSCode(){

        AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                Log.e(TAG, "callback: " + url);

                if (json != null) {
                    Log.e(TAG, json.toString());
                    //parse jsonObject
                    try {
                        // The code is compared as the string "0"; any other value is treated as a
                        // server-side refusal.
                        if(json.getString("error_code").equals("0")){
                            Toast.makeText(getActivity(), R.string.toast_sms_get, Toast.LENGTH_SHORT).show();

                            // Cancels any earlier countdown so only one task writes to the label.
                            if(mDownCountTask != null){
                                mDownCountTask.cancel(true);
                            }
                            aq.id(R.id.tv_get_code).enabled(false);
                            mDownCountTask = new DownCountTask();
                            mDownCountTask.execute(DOWNCOUNT_LIMIT);
                        }else{
                            // Enabled again so the user can retry after the server's message.
                            aq.id(R.id.tv_get_code).enabled(true);
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(json.getString("error_message"))
                                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //Ajax error, re-enable the button
                    Log.e(TAG, "getSMSCode null response");
                    aq.id(R.id.tv_get_code).enabled(true);
                }
            }
        };

        // Formatted once so the URL and the fingerprint use the same string.
        String currentTime = mFormat.format(new Date());
        String salt = getSalt(currentTime);

        // The phone text is inserted without URL encoding.
        String completeURL = String.format(URL_GET_SMS_CODE, et_phone.getText().toString(), currentTime, salt, 0);
        callback.url(completeURL);
        callback.method(AQuery.METHOD_GET);
        callback.type(JSONObject.class);

        aq.ajax(callback);
    }

    // MD5 fingerprint of timestamp + salt + phone number, as lowercase hex
    private String getSalt(String timeStamp){

        // Stays empty if the digest step throws, and the request is then sent with an empty
        // fingerprint.
        String salt="";
        String phoneNumber = et_phone.getText().toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            String text = timeStamp+"YOUR_SMS_SALT"+phoneNumber;
            // getBytes uses the platform default charset for the text being hashed.
            byte[] hash = digest.digest(text.getBytes());
            StringBuffer hexString = new StringBuffer();
            for(int j=0;j<hash.length;j++)
            {
                // Masking with 0xff turns a signed byte into 0–255. For example, -1 gives "ff" and
                // 10 gives "a", which is padded to "0a". A 16-byte MD5 therefore always yields 32
                // hex characters.
                String hex = Integer.toHexString(0xff&hash[j]);
                if(hex.length()==1)
                    hexString.append(0);
                hexString.append(hex);
            }
            salt = hexString.toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return salt;
    }

    private void verifyCode(){
        // Captured now, so registration uses the number that was verified even if the field is
        // edited before the response arrives.
        final String mobile = et_phone.getText().toString();
        AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                Log.e(TAG, "callback: " + url);

                if (json != null) {
                    Log.e(TAG, json.toString());
                    //parse jsonObject
                    try {
                        // This endpoint reports results in run_ok and run_msg rather than
                        // error_code, and the match on "TRUE" is case-sensitive.
                        if(json.getString("run_ok").equals("TRUE")){

                            //success
                            register(mobile);
                        }else{

                            new AlertDialog.Builder(getActivity())
                                    .setMessage(json.getString("run_msg"))
                                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    //Ajax error
                    Log.e(TAG, "null response");
                }
            }
        };

        // The phone and code are inserted into the query string without encoding.
        String completeURL = String.format(URL_VERIFY_CODE, mobile, et_verify_code.getText().toString());
        callback.url(completeURL);
        callback.method(AQuery.METHOD_GET);
        callback.type(JSONObject.class);

        aq.ajax(callback);
    }

    /**
     * Posts the verified phone together with a hash of the password field. On success, it saves
     * the session and hands off to the avatar step.
     */
    private void register(final String phone){

        AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {

                Log.e(TAG, "callback: " + url);

                if(json != null) {
                    //parse json to get int value
                    try {
                        // Read as an int here, unlike the string comparison in getSMSCode; a
                        // missing key throws and only a stack trace is printed.
                        int error_code = json.getInt("error_code");
                        if(error_code == 0){
                            //success
                            JSONArray jsonArray = json.getJSONArray("data");
                            // Only the first element of the data array is read for both the chat
                            // credentials and the API token.
                            JSONObject openFireData = jsonArray.getJSONObject(0).getJSONObject("openfireData");
                            String strApiToken = jsonArray.getJSONObject(0).getString("api_token");

                            // Any later reader must use the same preference name and keys to find
                            // these values.
                            SharedPreferences pref = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);

                            SharedPreferences.Editor edit = pref.edit();
                            // The full response is saved as well, alongside the individual fields
                            // picked out below.
                            edit.putString("reg_raw_data",json.toString());
                            edit.putString("api_token", strApiToken);
                            edit.putString("openfire_host", openFireData.getString("serverDomain"));
                            edit.putString("openfire_user", openFireData.getString("username"));
                            edit.putString("openfire_password", openFireData.getString("password"));
                            // commit writes synchronously, so the values are stored before the
                            // host methods below run.
                            edit.commit();

                            mCallback.uploadThirdPartyProfiles();

                            mCallback.getRegionList();


                            //switch to upload avatar fragment
                            FragmentLoginAvatar fragmentAvatar = new FragmentLoginAvatar();
                            // Forwards the same arguments, so the invite target reaches the avatar
                            // step too.
                            fragmentAvatar.setArguments(getArguments());
                            mCallback.showFullFragment(fragmentAvatar, FragmentLoginAvatar.class.getSimpleName());

                        }else {

                            // Falls back to a fixed text when the server sends no error_message,
                            // so the dialog is never empty.
                            String strMessage = "";
                            if(json.has("error_message")) {
                                strMessage = json.getString("error_message");
                            }else{
                                strMessage = "server error without message";
                            }

                            new AlertDialog.Builder(getActivity())
                                    .setMessage(strMessage)
                                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{
                    Log.e(TAG, "null response");
                }

            }
        };

        // Unlike the two GET calls above, this one sends its fields as POST parameters.
        String url = MihuaerConfig.APIHost + "User/mobileReg";

        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile_no", phone);
        // The host activity hashes the password, and only that hash is sent, as passwd_md5.
        params.put("passwd_md5", mCallback.getPasswordHash(et_password.getText().toString()));

        callback.params(params);

        callback.url(url);
        callback.method(AQuery.METHOD_POST);
        callback.type(JSONObject.class);

        aq.ajax(callback);
    }
}
