/*
 * Shows the people who applied to one dating post and lets the poster approve them. onCreate reads
 * api_token, post_id and invite_max_count from the intent extras. getApplyApproveList then fetches
 * the approval list through AQuery, turns each person into a map, merges the approved, pending and
 * rejected groups into mApproveList and hands it to GetDatingApplyTask. That task's onPostExecute
 * binds a fresh DatingApplyAdapter to the ListView and hides the progress dialog. Tapping an
 * enabled row button opens showConfirmDialog, and confirming posts action 1 through applyDateInfo.
 * A successful reply reloads the whole list the same way, so the lists, adapter and dialogs are
 * fields shared across these callbacks.
 */
package com.renrono.mihuaer.dating;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.R;
import com.renrono.mihuar.util.CircleImageViewFromWeb;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.MapCompare;
import com.renrono.mihuar.util.MihuaUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatingApproveActivity extends Activity implements View.OnClickListener {
	private String TAG = "DatingApproveActivity";
	/**
	 * Both server updates post to this one endpoint, and only the action parameter differs:
	 * applyDateInfo sends 1 and autoRejectOthersDateInfo sends 2.
	 */
	private String url_ApproveDate = MihuaerConfig.APIHost + "Invite/approveDate";
	private AQuery aq;
	private String api_token;
	private String post_id;
	private ListView lvApply;
	/**
	 * The three lists are replaced with new ones on each load; after parsing, mApproveList holds
	 * all three groups and is the list the adapter shows.
	 */
	private ArrayList<Map<String, Object>> mApplyList;
	private ArrayList<Map<String, Object>>  mApproveList;
	private ArrayList<Map<String, Object>>  mRejectList;
	private DatingApplyAdapter mDatingApplyAdapter;
	private ProgressDialog progDialog = null;
	/**
	 * Raw extra text; check_max_count keeps its default 0 when this is empty or the literal string
	 * null.
	 */
	private String invite_max_count;
	private int check_max_count ;
	/**
	 * Filled with user ids from the apply array during parsing, and read only by the confirm
	 * button of showCheckApproveDialog.
	 */
	String[] forApproveCount;
	ImageView bt_dating_cancel,bt_dating_more;
	TextView tv_dating_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title has to be requested before setContentView adds content, because Android
		// throws if a window feature is requested afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_dating_approve);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_dating_detail);

		Bundle data = getIntent().getExtras();

		// Without extras nothing is bound, no spinner shows and no request is made, so the screen
		// stays empty.
		if (data != null) {
			// setupViewComponent must run first because it creates progDialog, which
			// showProgDialog uses right after.
			setupViewComponent();
			showProgDialog();

			api_token = data.getString("api_token");
			post_id = data.getString("post_id");
			invite_max_count = data.getString("invite_max_count");
			Log.i(TAG, "invite_max_count: " + invite_max_count);
			// Example: "3" gives check_max_count 3, while "" or "null" skips parsing so it stays
			// 0; non-numeric text throws NumberFormatException.
			if(!invite_max_count .isEmpty() && !invite_max_count.equals("null"))
				check_max_count=Integer.valueOf(invite_max_count);
			// aq has to exist before getApplyApproveList, which issues its request through it.
			aq = new AQuery(this);

			getApplyApproveList();			
		}
	}

	private void setupViewComponent() {
		bt_dating_cancel=(ImageView) findViewById(R.id.bt_dating_cancel);
		bt_dating_more=(ImageView) findViewById(R.id.bt_dating_more);
		bt_dating_cancel.setOnClickListener(this);
		bt_dating_more.setVisibility(View.INVISIBLE);
		tv_dating_title=(TextView) findViewById(R.id.tv_dating_title);
		tv_dating_title.setText(getString(R.string.dating_approve));
		lvApply = (ListView) findViewById(R.id.lvApply);
		mApplyList = new ArrayList<>();
		mApproveList= new ArrayList<>();
		mRejectList= new ArrayList<>();
		progDialog = new ProgressDialog(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
	}

	/**
	 * Posts action 2 for target_id on this post; success is only logged and the list is not
	 * reloaded.
	 */
	private void autoRejectOthersDateInfo(final String target_id) {
		String url = url_ApproveDate;

		Map<String, String> params = new HashMap<String, String>();
		params.put("api_token", api_token);
		params.put("post_id", post_id);
		params.put("target_id", target_id);
		params.put("action", "2");

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				if (data != null) {
					try {
						int code = data.getInt("error_code");
						if (code == 0) {
							Log.e(TAG, "update success");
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

	/**
	 * Posts action 1 for target_id. On error_code 0 it calls getApplyApproveList, so the screen is
	 * rebuilt from the server's answer rather than edited in place. Nonzero codes and null replies
	 * are only logged.
	 */
	private void applyDateInfo(final String target_id) {
		String url = url_ApproveDate;

		Map<String, String> params = new HashMap<String, String>();
		params.put("api_token", api_token);
		params.put("post_id", post_id);
		params.put("target_id", target_id);
		params.put("action", "1");

		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject data, AjaxStatus status) {
				if (data != null) {
					try {
						int code = data.getInt("error_code");
						if (code == 0) {
							Log.e(TAG, "update success");
							getApplyApproveList();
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

	public void getApplyApproveList() {
		// The lists are rebuilt from scratch on every call, because both the first load and each
		// approval come through here. New lists leave the adapter's one as shown until the answer.
		mApplyList = new ArrayList<>();
		mApproveList = new ArrayList<>();
		mRejectList = new ArrayList<>();
		// The query string and the params map carry the same api_token and post_id.
		final String list_url = MihuaerConfig.APIHost
				+ "Invite/getApprovalList?" + "api_token=" + api_token
				+ "&post_id=" + post_id;

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("api_token", api_token);
		params.put("post_id", post_id);

		aq.ajax(list_url, params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject data,
							AjaxStatus status) {
						if (data != null) {
							try {
								Log.e(TAG, "list data: "
										+ data.toString(5));
								int code = data.getInt("error_code");
								if (code == 0) {
									// data is an array, and each element carries apply, approval
									// and reject arrays. The entries of every element are appended
									// to the same three lists.
									JSONArray array = data
											.getJSONArray("data");

									for(int i = 0; i < array.length(); i++){
										
										// apply	
										JSONArray apply = array.getJSONObject(i).getJSONArray("apply");
										for (int j = 0; j < apply.length(); j++) {
											// forApproveCount is allocated with the current apply
											// array's length and receives this entry's user_id at
											// index j.
											forApproveCount=new String[apply.length()];
											Map<String, Object> map = new HashMap<String, Object>();
											// user_name and content arrive URL-encoded and are
											// decoded as UTF-8, where a plus sign becomes a space.
											String user_name = URLDecoder.decode(apply.getJSONObject(j).getString("user_name"),"UTF-8");
											String user_photo = apply.getJSONObject(j).getString("user_photo");
											String birthday = apply.getJSONObject(j).getString("birthday");
											String sex = apply.getJSONObject(j).getString("sex");
											String user_id = apply.getJSONObject(j).getString("user_id");
											String user_jid=apply.getJSONObject(j).getString("user_jid");
											String content = URLDecoder.decode(apply.getJSONObject(j).getString("content"),"UTF-8");
											String post_time = apply.getJSONObject(j).getString("post_time");
											String state_approval = apply.getJSONObject(j).getString("state_approval");
	
											map.put("user_id", user_id);
											map.put("user_jid", user_jid);
											map.put("user_name", user_name);
											map.put("user_photo", user_photo +"?type=s");
											map.put("sex", sex);
											// Only a non-empty birthday other than the text null
											// goes through MihuaUtil.AgeCalculator; otherwise the
											// row shows n/a.
											if(!birthday.isEmpty() && !birthday.equals("null") && birthday!=null){
												String after=MihuaUtil.AgeCalculator(birthday);
												map.put("birthday", after);
											}

											else
												map.put("birthday", "n/a");
											// The first ten characters of post_time are read as
											// epoch seconds and scaled to milliseconds, so
											// "1400000000123" gives 1400000000000. A value shorter
											// than ten characters throws
											// StringIndexOutOfBoundsException, which neither catch
											// block handles.
											long ltime = Long.valueOf(post_time.substring(0, 10)) * 1000;
											String cTime= MihuaUtil.DateDistance(ltime);
											map.put("time", cTime);											
											// The Timestamp stored under post_time is the key
											// handed to MapCompare below, while the text under
											// time is what the row displays.
											Timestamp afterTimestamp=new Timestamp(ltime);																	
											map.put("post_time", afterTimestamp);
											map.put("content", content);
											map.put("state_approval", state_approval);
											Log.d(TAG,"state_approval: "+state_approval);
											forApproveCount[j]=user_id;
											
											mApplyList.add(map);	
										}
										 
										// approval		
										JSONArray approve = array.getJSONObject(i).getJSONArray("approval");
										for (int j = 0; j < approve.length(); j++) {
											Map<String, Object> map = new HashMap<String, Object>();
											String user_name = URLDecoder.decode(approve.getJSONObject(j).getString("user_name"),"UTF-8");
											String user_photo = approve.getJSONObject(j).getString("user_photo");
											String birthday = approve.getJSONObject(j).getString("birthday");
											String sex = approve.getJSONObject(j).getString("sex");
											String user_id = approve.getJSONObject(j).getString("user_id");
											String user_jid=approve.getJSONObject(j).getString("user_jid");
											String content = URLDecoder.decode(approve.getJSONObject(j).getString("content"),"UTF-8");
											String post_time = approve.getJSONObject(j).getString("post_time");
											String state_approval = approve.getJSONObject(j).getString("state_approval");
	
											map.put("user_id", user_id);
											map.put("user_jid", user_jid);
											map.put("user_name", user_name);
											map.put("user_photo", user_photo +"?type=s");
											map.put("sex", sex);
											if(!birthday.isEmpty() && !birthday.equals("null") && birthday!=null){
												String after=MihuaUtil.AgeCalculator(birthday);
												map.put("birthday", after);
											}

											else
												map.put("birthday", "n/a");
											long ltime = Long.valueOf(post_time.substring(0, 10)) * 1000;
											String cTime= MihuaUtil.DateDistance(ltime);
											map.put("time", cTime);											
											Timestamp afterTimestamp=new Timestamp(ltime);																	
											map.put("post_time", afterTimestamp);
											map.put("content", content);
											map.put("state_approval", state_approval);
											Log.d(TAG,"state_approval: "+state_approval);
											
											mApproveList.add(map);	
										}
										 
										// reject
										JSONArray reject = array.getJSONObject(i).getJSONArray("reject");
										for (int j = 0; j < reject.length(); j++) {
											Map<String, Object> map = new HashMap<String, Object>();
											String user_name = URLDecoder.decode(reject.getJSONObject(j).getString("user_name"),"UTF-8");
											String user_photo = reject.getJSONObject(j).getString("user_photo");
											String birthday = reject.getJSONObject(j).getString("birthday");
											String sex = reject.getJSONObject(j).getString("sex");
											String user_id = reject.getJSONObject(j).getString("user_id");
											String user_jid=reject.getJSONObject(j).getString("user_jid");
											String content = URLDecoder.decode(reject.getJSONObject(j).getString("content"),"UTF-8");
											String post_time = reject.getJSONObject(j).getString("post_time");
											String state_approval = reject.getJSONObject(j).getString("state_approval");
	
											map.put("user_id", user_id);
											map.put("user_jid", user_jid);
											map.put("user_name", user_name);
											map.put("user_photo", user_photo +"?type=s");
											map.put("sex", sex);
											if(!birthday.isEmpty() && !birthday.equals("null") && birthday!=null){
												String after=MihuaUtil.AgeCalculator(birthday);
												map.put("birthday", after);
											}

											else
												map.put("birthday", "n/a");
											long ltime = Long.valueOf(post_time.substring(0, 10)) * 1000;
											String cTime= MihuaUtil.DateDistance(ltime);
											map.put("time", cTime);											
											Timestamp afterTimestamp=new Timestamp(ltime);																	
											map.put("post_time", afterTimestamp);
											map.put("content", content);
											map.put("state_approval", state_approval);
											Log.d(TAG,"state_approval: "+state_approval);
											
											mRejectList.add(map);	
										}

									}
									//排序
									Collections.sort(mApplyList, new MapCompare("post_time"));
									Collections.sort(mApproveList, new MapCompare("post_time"));
									Collections.sort(mRejectList, new MapCompare("post_time"));
									mApplyList.addAll(mRejectList);
									mApproveList.addAll(mApplyList);

									// The task sorts the combined mApproveList again by post_time
									// before binding it. A nonzero error_code or a null reply
									// never reaches here, so the spinner stays open.
									GetDatingApplyTask task = new GetDatingApplyTask();
									task.execute();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
							}
						} else {
							Log.e(TAG, "null response");
						}
					}

				});
	}

	//message about the limit on the numbers who can be approved for this dating
	private String getTheNumOfInviteCount(int checkCount) {
		String str_checkCount = 
				getResources().getString(R.string.dating_check_approve_count,checkCount);

		return str_checkCount;
	}
	//show the limit on the numbers who can be approved for this dating
	private void showCheckApproveDialog(){
		// custom dialog
		final Dialog dialog = new Dialog(this,
				R.style.CustomDialogTheme);
		dialog.getWindow();
		
		// The dialog's title feature also has to be requested before its setContentView.
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dating_approvecheckalertdialog);
		// Because the dialog is not cancelable, back does not close it and only the two buttons
		// do.
		dialog.setCancelable(false);

		// set the custom dialog components - text and buttons
		//内容显示
		TextView ad_message = (TextView) dialog.findViewById(R.id.ad_message);
		Log.e(TAG, "check_max_count -- "+check_max_count);
		// check_max_count is 0 here when the launching intent had no usable invite_max_count.
		String message =this.getTheNumOfInviteCount(check_max_count);
		
		Log.e(TAG, "getTheNumOfInviteCount(count): "+ message);
		ad_message.setText(message);
		
		Button ad_confrim = (Button) dialog.findViewById(R.id.ad_confrim);
		Button ad_cancel = (Button) dialog.findViewById(R.id.ad_cancel);
		//确定按键：记录申请用户后关闭
		ad_confrim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The confirm button only logs the stored ids and closes the dialog; it sends
                // nothing to the server.
                for (int i = 0; i < forApproveCount.length; i++) {
					Log.d(TAG,"forApproveCount: "+forApproveCount.length);
					Log.d(TAG,"forApproveCount[j]: "+forApproveCount[i]);
				}
				
				dialog.dismiss();
			}
		});
		//取消按键
		ad_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * The confirm listener captures target. Confirming starts the approve request and closes the
	 * dialog, and the list is replaced later once that request's success triggers a reload.
	 */
	private void showConfirmDialog(final String target) {
		Log.d(TAG,"showConfirmDialog > target: "+target);
		// custom dialog
		final Dialog dialog = new Dialog(this,
				R.style.CustomDialogTheme);
		dialog.getWindow();
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dating_confirmalertdialog);
		dialog.setCancelable(false);

		Button ad_confrim = (Button) dialog.findViewById(R.id.ad_confrim);
		Button ad_cancel = (Button) dialog.findViewById(R.id.ad_cancel);

		ad_confrim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyDateInfo(target);
				dialog.dismiss();
				// This redraws the current adapter, whose list does not change until the reply to
				// getApplyApproveList builds a new adapter.
				mDatingApplyAdapter.notifyDataSetChanged();
			}
		});
		ad_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void showProgDialog() {
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(false);
		// The spinner is cancelable, so back hides it even while the request is still running.
		progDialog.setCancelable(true);
		progDialog.setMessage(getString(R.string.loading_data));
		progDialog.show();
	}

	public void dismissProgDialog() {
		if (progDialog != null)
			progDialog.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_dating_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Adapter over the merged list. Each row shows photo, name, age, relative time and message,
	 * and its right-hand button reflects state_approval.
	 */
	public class DatingApplyAdapter extends BaseAdapter {
		private String TAG = "DatingApplyAdapter";
		private LayoutInflater inflater = null;

		public class ViewHolder {
			CircleImageViewFromWeb imgItem;
			TextView txtName;
			ImageView imgGender;
			TextView txtAge;
			TextView txtTime;
			TextView txtContent;
			ImageView cbApplyConfirm;
		}

		private ArrayList<Map<String, Object>> itemApplyData;

		public DatingApplyAdapter(Context context,
				ArrayList<Map<String, Object>> itemList) {
			itemApplyData = itemList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return itemApplyData.size();
		}

		@Override
		public Object getItem(int position) {
			return itemApplyData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh holder is built on every call, but when convertView is recycled it is
			// swapped for the one stored in the view's tag.
			DatingApplyAdapter.ViewHolder holder = new DatingApplyAdapter.ViewHolder();

			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.dating_apply_row, null);

				holder.imgItem = (CircleImageViewFromWeb) convertView.findViewById(R.id.imgItem);
				holder.txtName = (TextView) convertView
						.findViewById(R.id.txtName);
				holder.imgGender = (ImageView) convertView.findViewById(R.id.imgGender);
				holder.txtAge = (TextView) convertView.findViewById(R.id.txtAge);
				holder.txtTime = (TextView) convertView
						.findViewById(R.id.txtTime);
				holder.txtContent = (TextView) convertView
						.findViewById(R.id.txtContent);
				holder.cbApplyConfirm = (ImageView) convertView
						.findViewById(R.id.cbConfirm);

				convertView.setTag(holder);
			} else {
				holder = (DatingApplyAdapter.ViewHolder) convertView.getTag();
			}

			// The shared ImageLoader from ImageFactoryCenter fetches the photo URL, which already
			// carries ?type=s from parsing.
			holder.imgItem.setImageUrl(itemApplyData.get(position).get("user_photo").toString(), ImageFactoryCenter.getInstance().getImageLoader());
			//图片获取失败
			holder.imgItem.setErrorImageResId(R.drawable.btn_singup_head);
			//图片正在获取
			holder.imgItem.setDefaultImageResId(R.drawable.btn_singup_head);
			
			final String target_id = itemApplyData.get(position).get("user_id")
					.toString();
			holder.txtName
					.setText(itemApplyData.get(position).get("user_name").toString());

				holder.txtAge.setText(itemApplyData.get(position).get("birthday").toString());
			//根据性别显示文字的颜色
			if(itemApplyData.get(position).get("sex").toString().equals("1")){
				holder.txtAge.setTextColor(Color.rgb(178, 227, 255));
				holder.imgGender.setImageResource(R.drawable.ic_dynamic_male);
			}
			else{
				holder.txtAge.setTextColor(Color.rgb(255, 178, 252));
				holder.imgGender.setImageResource(R.drawable.ic_dynamic_famale);
			}
			holder.txtTime.setText(itemApplyData.get(position).get("time").toString());
			holder.txtContent.setText(itemApplyData.get(position).get("content").toString());

			//显示相应用户的状态的图片
			 String cbApplyConfirmStatus = itemApplyData.get(position).get("state_approval").toString();
			Log.d(TAG,"cbApplyConfirmStatus: "+cbApplyConfirmStatus);
			// "2" and "3" equal CodeType's approve and reject states and lock the button. Any
			// other state, such as "1" for apply, leaves the button enabled.
			if (cbApplyConfirmStatus.equals("2")) {
				holder.cbApplyConfirm
						.setImageResource(R.drawable.btn_date_confirmed_disable);				
				holder.cbApplyConfirm.setEnabled(false);
			} else if(cbApplyConfirmStatus.equals("3")){
				holder.cbApplyConfirm.setImageResource(R.drawable.btn_date_sure_able);
				holder.cbApplyConfirm.setEnabled(false);
			}
			else {
				holder.cbApplyConfirm
				.setImageResource(R.drawable.btn_date_sure_disable);
				holder.cbApplyConfirm.setEnabled(true);
			}
			//点击确认按键后处理
			holder.cbApplyConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showConfirmDialog(target_id);
				}
			});

			Log.e(TAG, "~~~~~position:" + position);
			return convertView;
		}
	}

	/**
	 * Runs the final sort off the main thread, then binds the result to the ListView on the main
	 * thread.
	 */
	private class GetDatingApplyTask extends
			AsyncTask<Void, Void, ArrayList<Map<String, Object>>> {

		@Override
		protected ArrayList<Map<String, Object>> doInBackground(Void... params) {
			ArrayList<Map<String, Object>> templist = new ArrayList<>();
			// templist is the mApproveList object itself, not a copy, so this sort reorders the
			// field built in getApplyApproveList.
			templist = mApproveList;
			Collections.sort(templist, new MapCompare("post_time"));
			
			return templist;
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, Object>> datingList) {
			Log.d(TAG, "onPostExecute...");

			if (datingList != null) {

				// Each load builds a new adapter around the new list and sets it on the ListView,
				// which replaces the rows from any earlier load.
				mDatingApplyAdapter = new DatingApplyAdapter(
						DatingApproveActivity.this, datingList);
				lvApply.setAdapter(mDatingApplyAdapter);

				mDatingApplyAdapter.notifyDataSetChanged();
				// This is the only place the spinner is dismissed, so it stays open until a load
				// gets this far.
				dismissProgDialog();
			} else {
				dismissProgDialog();
			}
		}

	}

}
