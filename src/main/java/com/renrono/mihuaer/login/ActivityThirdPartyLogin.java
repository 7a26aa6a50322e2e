/*
 * Offers WeChat, QQ and Weibo login buttons that share one click listener. The listener maps the
 * clicked view id to the activity that runs that login and starts it with startActivity. Any other
 * id starts nothing.
 */
package com.renrono.mihuaer.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.wxapi.WXEntryActivity;

public class ActivityThirdPartyLogin extends Activity {

	private static final String TAG = ActivityThirdPartyLogin.class
			.getSimpleName();

	private AQuery aq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_party_login);

		aq = new AQuery(this);

		// All three buttons share ocl, which tells them apart by view id.
		aq.id(R.id.btn_wechat).clicked(ocl);
		aq.id(R.id.btn_qq).clicked(ocl);
		aq.id(R.id.btn_wb).clicked(ocl);
	}
	
	private View.OnClickListener ocl = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int id = v.getId();
			Intent in = null;
			switch(id){
			case R.id.btn_wechat:
				in = new Intent(ActivityThirdPartyLogin.this, WXEntryActivity.class);
				// Tells WXEntryActivity to run an authorization request.
				in.putExtra("authorize", true);
				break;
			case R.id.btn_qq:
				in = new Intent(ActivityThirdPartyLogin.this, ActivityQQLogin.class);
				break;
			case R.id.btn_wb:
				in = new Intent(ActivityThirdPartyLogin.this, ActivityWBLogin.class);
				break;
			}
			// in stays null for an unmatched id, and nothing is started.
			if(in != null){
				startActivity(in);
			}
		}
	};
}
