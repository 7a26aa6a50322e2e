/*
 * Shows the login screen with WeChat, QQ, Weibo and phone buttons, and passes an optional invite
 * target id on to whichever screen comes next. onCreateView reads the id from the arguments,
 * onViewCreated wires the buttons through setView to the shared ocl listener, and
 * onActivityCreated binds the host as InterfaceMain. If the host already holds a token,
 * onActivityCreated uploads contacts and replaces the host with MihuaerMainActivity. A provider
 * that is already authorized goes straight to FragmentLoginSetPassword. Otherwise QQ and Weibo
 * launch their login activities for a result handled in onActivityResult, and WeChat hands off to
 * WXEntryActivity.
 */
package com.renrono.mihuaer.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.androidquery.AQuery;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainActivity;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.personal.Config;
import com.renrono.mihuaer.wxapi.WXEntryActivity;
import com.renrono.mihuar.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLogin extends Fragment{

	private AQuery aq;
    private RequestQueue rq_server;
    private InterfaceMain mCallback;
    /**
     * Invite target id taken from the "strTargetId" argument; it is null when there are no
     * arguments or the key is absent. Every onward fragment gets it again under "strTargetId", but
     * MihuaerMainActivity gets it as "inviteTargetId".
     */
    private String strFromInvite;
    private static final String TAG = FragmentLogin.class.getSimpleName();
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			Log.w(TAG, "~~~~~onCreateView~~ invite target ~~~~" + bundle.getString("strTargetId"));
			strFromInvite = bundle.getString("strTargetId");
		}
		
		
		return inflater.inflate(R.layout.fragment_login, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	// The queue is bound to the host activity and is used only by QueryServerUrl to send its
    	// request.
    	rq_server = Volley.newRequestQueue(getActivity());
    	
    	Log.w(TAG, "~~~~~onViewCreated~~1~~~~" + MihuaerConfig.APIHost);
    	setView();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
        	// The host is cast here rather than earlier, so mCallback stays null until this runs;
        	// ocl and onActivityResult both dereference it and rely on clicks and results arriving
        	// later.
        	mCallback = (InterfaceMain) getActivity();
        }
        catch (ClassCastException e) {
        	e.printStackTrace();
        	throw new RuntimeException("Hosting Activity must implement InterfaceMain");
        }
        // A non-empty token means a session already exists. Contacts are uploaded and the host is
        // finished in favour of the main screen, so the login buttons are never reached.
        if (!mCallback.getToken().isEmpty()) {
        	// TODO 检测联系人，并上传
            mCallback.uploadContacts();
        	
            Intent i = new Intent(getActivity(), MihuaerMainActivity.class);
            if (strFromInvite != null) {
            	i.putExtra("inviteTargetId", strFromInvite);
            }
        	getActivity().startActivity(i);
        	getActivity().finish();
        	// overridePendingTransition comes right after startActivity and finish so the fade
        	// replaces the default animation for this switch.
        	getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	String tag;
        // The QQ and Weibo request codes match their launches in ocl. WeChat's and any non-OK
        // result are ignored. Success continues to the set-password screen.
        switch(requestCode) {
        case Config.REQUEST_AUTH_WECHAT:
            break;
        case Config.REQUEST_AUTH_QQ: // QQ Login
        	if( resultCode == Activity.RESULT_OK){
        		// The set-password screen receives only the invite id, nothing taken from the
        		// returned Intent.
        		data.getExtras();
        		Fragment fragment = new FragmentLoginSetPassword();
        		if (strFromInvite != null) {
        			Bundle inviteBundle = new Bundle();
        			inviteBundle.putString("strTargetId", strFromInvite);
        			fragment.setArguments(inviteBundle);
        		}
        		tag = fragment.getClass().getSimpleName();
        		mCallback.showFullFragment(fragment, tag);
        	}
        	break;
        case Config.REQUEST_AUTH_WEIBO:
        	if( resultCode == Activity.RESULT_OK){
        		data.getExtras();
        		
        		Fragment fragment = new FragmentLoginSetPassword();
        		if (strFromInvite != null) {
        			Bundle inviteBundle = new Bundle();
        			inviteBundle.putString("strTargetId", strFromInvite);
        			fragment.setArguments(inviteBundle);
        		}
        		tag = fragment.getClass().getSimpleName();
        		mCallback.showFullFragment(fragment, tag);
        	}
        	break;
        }
    }

    private void QueryServerUrl() {
    	// Posts to System/getUrl on the query host. With error_code 0 it re-runs setView; any
    	// other code shows the server's error_message as a toast. Malformed JSON and network
    	// errors are only logged.
    	StringRequest sr = new StringRequest(Request.Method.POST, MihuaerConfig.SystemQueryHost+"System/getUrl", 
        		new Response.Listener<String>() {
    	  @Override
		  public void onResponse(String response) {
				try {
		            JSONObject responsejobj = new JSONObject(response);
		            JSONObject UrlData = responsejobj.getJSONObject("data");
		            int errorCode = responsejobj.getInt("error_code");
		            if(0 == errorCode) {
			            UrlData.getString("api_url");
			            UrlData.getString("openfire_url");
			            
			            Log.w(TAG, "~~~~~~~2~~~~" + MihuaerConfig.APIHost);
		            	setView();
		           }
		           else{
		        	   ToastUtil.show(getActivity(), responsejobj.getString("error_message"));
		           }
		        } catch (JSONException e) {
			        // 响应数据不是合法JSON格式
		        	e.printStackTrace();
		        }
			}
	    }, new Response.ErrorListener() {
    		@Override
    		public void onErrorResponse(VolleyError error) {
    			Log.w(TAG, "~~~~~onErrorResponse~~~~~~" + error.toString());
    		}
    	});
    	rq_server.add(sr);
    }

    /**
     * One listener serves all four buttons and dispatches on the view id. Each social provider
     * first checks whether the host reports it as authorized, and if so skips its auth flow
     * entirely.
     */
    private View.OnClickListener ocl = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_wechat:
				if (mCallback.isWeChatAuthorized()) {
					Fragment fragment = new FragmentLoginSetPassword();
					if (strFromInvite != null) {
						Bundle inviteBundle = new Bundle();
						inviteBundle.putString("strTargetId", strFromInvite);
						fragment.setArguments(inviteBundle);
					}
					String tag = fragment.getClass().getSimpleName();
					mCallback.showFullFragment(fragment, tag);
				}
				else {
					// 请求当前用户是否授权
					Intent i = new Intent(getActivity(), WXEntryActivity.class);
					i.putExtra("authorize", true);
					// The invite id is put even when null, and the host is finished, so no result
					// returns here; this matches REQUEST_AUTH_WECHAT doing nothing in
					// onActivityResult.
					i.putExtra("strTargetId", strFromInvite);
					startActivity(i);
					getActivity().finish();
					getActivity().overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
				}
				break;
			case R.id.iv_qq:
				if (mCallback.isQQAuthorized()) {
					Fragment fragment = new FragmentLoginSetPassword();
					if (strFromInvite != null) {
						Bundle inviteBundle = new Bundle();
						inviteBundle.putString("strTargetId", strFromInvite);
						fragment.setArguments(inviteBundle);
					}
					String tag = fragment.getClass().getSimpleName();
					mCallback.showFullFragment(fragment, tag);
				}
				else {
					Intent i = new Intent(getActivity(), ActivityQQLogin.class);
					// Starting the activity from the fragment routes the result back to this
					// fragment's onActivityResult with REQUEST_AUTH_QQ, and likewise with
					// REQUEST_AUTH_WEIBO below.
					startActivityForResult(i, Config.REQUEST_AUTH_QQ);
					getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
				break;
			case R.id.iv_weibo:
				if (mCallback.isWeiBoAuthorized()) {
					Fragment fragment = new FragmentLoginSetPassword();
					if (strFromInvite != null) {
						Bundle inviteBundle = new Bundle();
						inviteBundle.putString("strTargetId", strFromInvite);
						fragment.setArguments(inviteBundle);
					}
					String tag = fragment.getClass().getSimpleName();
					mCallback.showFullFragment(fragment, tag);
				}
				else {
					Intent i = new Intent(getActivity(), ActivityWBLogin.class);
					startActivityForResult(i, Config.REQUEST_AUTH_WEIBO);
					getActivity().overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
				}
				break;
			// Phone login has no authorization check and always opens FragmentLoginPhone.
			case R.id.iv_phone:
				{
					Fragment fragment = new FragmentLoginPhone();
					if (strFromInvite != null) {
						Bundle inviteBundle = new Bundle();
						inviteBundle.putString("strTargetId", strFromInvite);
						fragment.setArguments(inviteBundle);
					}
					String tag = fragment.getClass().getSimpleName();
					mCallback.showFullFragment(fragment, tag);
				}
				break;
			}
		}
	};
	
	/**
	 * Needs getView() to be non-null, which holds from onViewCreated on. Calling it again only
	 * rebinds the same listener to the same four views.
	 */
	private void setView() {
		Log.w(TAG, "~~~~~onViewCreated~~2~~~~" + MihuaerConfig.APIHost);
		aq = new AQuery(getView());
		aq.id(R.id.iv_wechat).clicked(ocl);
		aq.id(R.id.iv_qq).clicked(ocl);
		aq.id(R.id.iv_weibo).clicked(ocl);
		aq.id(R.id.iv_phone).clicked(ocl);
	}
    
}
