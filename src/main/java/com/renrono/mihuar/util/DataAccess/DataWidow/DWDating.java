/*
 * Builds request URIs for the dating-post and comment endpoints and turns their JSON replies into
 * public fields that a screen reads once a handler message arrives. onGetAPIdata picks the HTTP
 * method and URI for a type string. onAnalyzeResponse takes a body for the same type string and
 * fills mDating, mDatingList or mCommentArrayList. It then sets the inherited returnCode to 0, 1
 * or 2 and posts a message whose what names the request. makeDating and Dating2Json work in the
 * other direction, packing post fields into a Dating and then into JSON text and the numbered
 * JsonString fields.
 */
package com.renrono.mihuar.util.DataAccess.DataWidow;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuar.util.DataAccess.MihuaDataService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads dating and comment data from the server API.
 */

public class DWDating extends MihuaDataService {
	/**
	 * Every Log call in this class uses this tag, so filtering logcat by it shows the whole
	 * request and parsing trace, including the raw data text logged for each reply.
	 */
	private final static String TAG = "DWDating";
	
	private Context ctx;
	
	//getCommentList
	public String mCommentArrayList_error_code = "";
	/**
	 * Both comment-list status strings are overwritten on every getCommentList parse, before the
	 * success test. After a failed reply they therefore hold the server's reason, while
	 * mCommentArrayList keeps the items from earlier successful parses.
	 */
	public String mCommentArrayList_error_message = "";
	/**
	 * Number of comments in the last successful getCommentList reply, taken from the length of its
	 * comment_list array. It can differ from mCommentArrayList.size(), because that list is only
	 * ever added to in this class.
	 */
	public int mCommentArrayList_count;
	/**
	 * Comments in server order. Each successful parse inserts its items at positions 0 to count-1,
	 * ahead of anything the list already held.
	 */
	public ArrayList<CommentLineItem> mCommentArrayList = new ArrayList<CommentLineItem>();
	
	/**
	 * Set to true when parsing fails in getDateList, getTaDateList or getMyDateList; the other
	 * three cases never touch it. Nothing in this class sets it back to false, so once true it
	 * stays true for the life of this instance.
	 */
	public boolean encounteredError = false;
	
	/**
	 * Filled from a successful publishDate reply. Its error_code and error_message are written
	 * from every publishDate reply, whether or not the reply succeeded.
	 */
	public Dating mDating = new Dating();
	/**
	 * Copies of mDating.error_code and mDating.error_message, taken right after they are read and
	 * before the success test. They are therefore current after a failed publish as well.
	 */
	public String mDating_error_code="";
	public String mDating_error_message="";
	
	/**
	 * Shared by getDateList, getParticularDate, getTaDateList and getMyDateList. Each writes its
	 * status, count and thirty per-field lists into this one object, so whichever of those replies
	 * was parsed last decides what a screen reads.
	 */
	public DatingList mDatingList = new DatingList();
	public String mDatingList_error_code="";
	public String mDatingList_error_message="";
	
	public ArrayList<DatingList> mDatingArrayList = new ArrayList<DatingList>();
	
	/**
	 * Sets only httpAction and sAPIUri; nothing is sent here. pram is read by position, and the
	 * number of values needed depends on type: six for getDateList, four for getTaDateList and
	 * getMyDateList, two for getParticularDate and getCommentList, and none for publishDate.
	 * Passing fewer throws ArrayIndexOutOfBoundsException while the URI string is being built.
	 */
	@Override
	protected void onGetAPIdata(String type, String...pram) {
		
		// GET is the starting value on every call. Only publishDate overrides it, so every other
		// type, including an unknown one, ends with GET.
		httpAction = "GET";
		switch (type){
		case "publishDate":
			httpAction = "POST";
			// APIHost is prepended by plain string joining, so it must already end with a path
			// separator for Invite/publishDate to form a valid path. Unlike the GET cases, no pram
			// value goes into this URI; the post's fields are packed separately by Dating2Json.
			sAPIUri = MihuaerConfig.APIHost + "Invite/publishDate";
			Log.d(TAG, "onGetAPIdata(String type, String... pram) " + httpAction);
			Log.d(TAG, " pram : " + pram);
			break;
		case "getDateList":	
			// Values are joined into the query exactly as given, with no URL encoding, so a caller
			// must pass them already encoded. source_from and refer_type are fixed. Example: pram
			// T, 31.2, 121.5, 20, 0, 9 gives
			// Invite/getDateList?api_token=T&source_from=0&refer_type=4&latitude=31.2&longitude=121.5&count=20&refer_time=0&target_id=9
			// after APIHost.
			sAPIUri = MihuaerConfig.APIHost+ "Invite/getDateList?"
					+ "api_token=" + pram[0] 
					+ "&source_from=0"
					+ "&refer_type=4"
					+ "&latitude="+pram[1]
					+ "&longitude="+pram[2]
					+ "&count="+pram[3]
					+ "&refer_time="+pram[4]	
					+ "&target_id="+pram[5];
			break;
		case "getParticularDate":	
			// Example: pram T, 42 gives Invite/getParticularDate?api_token=T&post_id=42. Any
			// values past the second are ignored.
			sAPIUri = MihuaerConfig.APIHost+ "Invite/getParticularDate?"
					+ "api_token=" + pram[0] 
					+ "&post_id=" + pram[1];		
			break;	
		case "getTaDateList":
			// Calls the same endpoint as getDateList, but without count and refer_time. Here
			// pram[3] is therefore the target_id, not the count it would be for getDateList.
			sAPIUri=MihuaerConfig.APIHost+ "Invite/getDateList?"
					+ "api_token=" + pram[0] 
					+ "&source_from=0"
					+ "&refer_type=4"
					+ "&latitude="+pram[1]
					+ "&longitude="+pram[2]
					+ "&target_id="+pram[3];
			break;
		case "getCommentList":
			// Same two-value shape as getParticularDate: pram[0] is the token and pram[1] is the
			// post whose comments are fetched. Example: T, 42 gives
			// Invite/getCommentList?api_token=T&post_id=42.
			sAPIUri = MihuaerConfig.APIHost + "Invite/getCommentList?"
					+ "api_token=" + pram[0] 
					+ "&post_id=" + pram[1];
			Log.d(TAG, "onGetAPIdata(String type, String... pram) " + httpAction);
			Log.d(TAG, " pram : " + pram);
			break;
		case "getMyDateList":
			// Builds the same URI as getTaDateList from the same four values. Only the handler
			// code sent after parsing, DWDating_getMyDateList here and DWDating_getTaDateList there, tells the two apart.
			sAPIUri=MihuaerConfig.APIHost+ "Invite/getDateList?"
					+ "api_token=" + pram[0] 
					+ "&source_from=0"
					+ "&refer_type=4"
					+ "&latitude="+pram[1]
					+ "&longitude="+pram[2]					
					+ "&target_id="+pram[3];
			break;
		// Any other type string leaves sAPIUri exactly as the previous call set it, while
		// httpAction has already been reset to GET above.
		default:

			break;
		}
	}

	/**
	 * Parses response according to the same type string that was given to onGetAPIdata. Each case
	 * reads error_code and error_message and treats the reply as a success only if error_message
	 * contains Succeeded. On success it copies the data fields into this object's public fields,
	 * sets returnCode to 0 and posts a message whose what identifies the request. returnCode 1
	 * marks a server-reported failure in the list cases, and 2 marks a JSON failure.
	 */
	@Override
	protected void onAnalyzeResponse(String type, String response) {
		Log.w(TAG, "onAnalyzeResponse ... ");
		// Scratch references shared by several cases. Each case assigns them before reading them,
		// so no value carries over from one case to another.
		JSONObject jobjData;
		JSONArray jArray;
		JSONObject jobjin;
		switch (type){
		case "publishDate":
			Log.w(TAG, "onAnalyzeResponse ... publishDate");		
	        try {	        	
            	JSONObject jobj = new JSONObject(response);
            	// optString returns an empty string for a missing key. A reply without
            	// error_message therefore still parses here, but it fails the Succeeded test
            	// further down.
            	mDating.error_code = jobj.optString("error_code");
            	mDating.error_message = jobj.optString("error_message");
            	Log.w(TAG, "publishDate error_code = " + mDating.error_code);
            	Log.w(TAG, "publishDate error_message = " + mDating.error_message);
            	// getString throws when data is absent. A reply with no data key therefore ends in
            	// the catch with returnCode 2 before the success test runs, even if its message
            	// says Succeeded.
            	Log.w(TAG, jobj.getString("data"));
            	mDating_error_code= mDating.error_code;
            	mDating_error_message= mDating.error_message;
            	// The test is a substring match on the message text, not a check of error_code.
            	// For example, Succeeded and Request Succeeded both pass, while an empty message
            	// fails.
            	if ((mDating.error_message.contains("Succeeded"))){
            		Log.w(TAG, "add Dating SUCCESS !!");        		            		
            		// data is read as text and parsed again. This works whether the server sent an
            		// object or a JSON string holding an object; any other shape throws and lands
            		// in the catch with returnCode 2.
            		jobjData= new JSONObject(jobj.optString("data"));	
        			// Only these twelve fields are refreshed from the reply. invite_time_str and
        			// address keep whatever mDating held before this parse.
        			mDating.api_token = jobjData.optString("api_token");	
        			mDating.refer_type = jobjData.optString("refer_type");
        			mDating.invite_way = jobjData.optString("invite_way");
        			mDating.invite_target = jobjData.optString("invite_target");
        			mDating.invite_max_count = jobjData.optString("invite_max_count");
        			mDating.invite_time = jobjData.optString("invite_time");
        			mDating.region_id = jobjData.optString("region_id");
        			mDating.theater_id = jobjData.optString("theater_id");
        			mDating.movie_id = jobjData.optString("movie_id");	
        			mDating.latitude = jobjData.optString("latitude");
        			mDating.longitude = jobjData.optString("longitude");	
        			// content is URL-decoded as UTF-8, so a received a+b%21 is stored as a b!. No
        			// other field of the publish reply is decoded.
        			mDating.content = URLDecoder.decode(jobjData.optString("content"), "UTF-8");	        			
        			// returnCode is set before the message is posted, so a receiver that reads it
        			// when the message arrives sees 0.
        			returnCode=0;
        			Message message = new Message();
    				message.what = DWDating_publishDate;
    				handler.sendMessage(message);         	          			
        		}else{
        			Log.e(TAG, "Add Dating Fail !!");  
        		    // Here a server-reported failure sets returnCode 2, the same value the catch
        		    // uses, and no message is posted.
        		    returnCode = 2;
        		}
            	
            }
	        catch (JSONException | UnsupportedEncodingException e) {
	        		  e.printStackTrace();
	        		  returnCode = 2;
	        }
			break;
			
		case "getDateList":	
			Log.w(TAG, "onAnalyzeResponse ... getDateList");
			
	        try {	
            	JSONObject jobj = new JSONObject(response);
            	// The status is written into mDatingList itself. Every list-type reply, successful
            	// or not, therefore overwrites the status that a previous list reply left there.
            	mDatingList.error_code = jobj.optString("error_code");
            	mDatingList.error_message = jobj.optString("error_message");
            	Log.w(TAG, "error_code = " + mDatingList.error_code);
            	Log.w(TAG, "error_message = " + mDatingList.error_message);
            	// As in publishDate, getString throws when data is missing, so such a reply goes
            	// straight to the catch with returnCode 2.
            	Log.w(TAG, jobj.getString("data"));
            	
            	if ((mDatingList.error_message.contains("Succeeded"))){
            		            		
            		jArray= jobj.optJSONArray("data");
            		// count is the length of this reply's data array. An empty array gives count
            		// 0, skips the loop and is still reported as a success with returnCode 0.
            		mDatingList.count = jArray.length();
            		for (int i = 0; i < mDatingList.count; i++) {
            			jobjin=jArray.optJSONObject(i);
            			
            			// Each field starts as an empty string and is always assigned by the
            			// checks below, so none reaches the lists unset.
            			String tpost_id = "", tuser_name = "",
	            				tuser_photo = "", tuser_id = "",
	            				tuser_jid = "", tsex = "", 
	            				tbirthday = "", trefer_type = "",
	            				ttime= "", tcontent= "", 
	            				tsource= "", taddress= "",
	            				tregion_id= "",tregion_name= "",
	            				ttheater_id= "",ttheater_name = "", 
	            				tmovie_id= "",tmovie_name= "",
	            				tapply_flag = "", tinvite_way = "",
	            				tinvite_target = "", tinvite_max_count = "",
	            				tinvite_approval_count = "", tinvite_apply_count = "",
	            				tinvite_time = "", tinvite_time_str = "",    					
	            				tisview = "", tapproval_status= "",
	            				tview_count= "",tcomment_count= "";
            			// A field that is missing or empty is stored as its own key name instead
            			// of an empty string. Example: an entry with no sex stores the text sex,
            			// while one with sex 1 stores 1.
            			if (jobjin.optString("post_id").compareTo("")  == 0) tpost_id = "post_id";
						else tpost_id = jobjin.optString("post_id");
            			
						// Only user_name and content are URL-decoded as UTF-8. Every other field
						// is stored as received.
						if (jobjin.optString("user_name").compareTo("")  == 0) tuser_name = "user_name";
						else tuser_name = URLDecoder.decode(jobjin.optString("user_name"), "UTF-8");
            			
						if (jobjin.optString("user_photo").compareTo("")  == 0) tuser_photo = "user_photo";
						else tuser_photo = jobjin.optString("user_photo");
	            						
						if (jobjin.optString("user_id").compareTo("")  == 0) tuser_id = "user_id";
						else tuser_id = jobjin.optString("user_id");
	            			
						if (jobjin.optString("user_jid").compareTo("")  == 0) tuser_jid = "user_jid";
						else tuser_jid = jobjin.optString("user_jid");
	            			
						if (jobjin.optString("sex").compareTo("")  == 0) tsex = "sex";
						else tsex = jobjin.optString("sex");
	            			
						if (jobjin.optString("birthday").compareTo("")  == 0) tbirthday = "birthday";
						else tbirthday = jobjin.optString("birthday");
	            			
						if (jobjin.optString("refer_type").compareTo("")  == 0) trefer_type = "refer_type";
						else trefer_type = jobjin.optString("refer_type");
	            			
						if (jobjin.optString("time").compareTo("")  == 0) ttime = "time";
						else ttime = jobjin.optString("time");
						
						if (jobjin.optString("content").compareTo("")  == 0) tcontent = "content";						
						else tcontent = URLDecoder.decode(jobjin.optString("content"), "UTF-8");
	            			
						if (jobjin.optString("source").compareTo("")  == 0) tsource = "source";
						else tsource = jobjin.optString("source");
	            			
						if (jobjin.optString("address").compareTo("")  == 0) taddress = "address";
						else taddress = jobjin.optString("address");
						
						if (jobjin.optString("region_id").compareTo("")  == 0) tregion_id = "region_id";
						else tregion_id= jobjin.optString("region_id");
						
						if (jobjin.optString("region_name").compareTo("")  == 0) tregion_name = "region_name";
						else tregion_name = jobjin.optString("region_name");

						if (jobjin.optString("theater_id").compareTo("")  == 0) ttheater_id= "theater_id";
						else ttheater_id= jobjin.optString("theater_id");
						
						if (jobjin.optString("theater_name").compareTo("")  == 0) ttheater_name = "theater_name";
						else ttheater_name = jobjin.optString("theater_name");
						
						if (jobjin.optString("movie_id").compareTo("")  == 0) tmovie_id = "movie_id";
						else tmovie_id= jobjin.optString("movie_id");
						
						if (jobjin.optString("movie_name").compareTo("")  == 0) tmovie_name = "movie_name";
						else tmovie_name = jobjin.optString("movie_name");
						
						if (jobjin.optString("apply_flag").compareTo("")  == 0) tapply_flag = "apply_flag";
						else tapply_flag = jobjin.optString("apply_flag");
						
						if (jobjin.optString("invite_way").compareTo("")  == 0) tinvite_way = "invite_way";
						else tinvite_way = jobjin.optString("invite_way");
						
						if (jobjin.optString("invite_target").compareTo("")  == 0) tinvite_target = "invite_target";
						else tinvite_target = jobjin.optString("invite_target");
						
						if (jobjin.optString("invite_max_count").compareTo("")  == 0) tinvite_max_count = "invite_max_count";
						else tinvite_max_count = jobjin.optString("invite_max_count");
						
						if (jobjin.optString("invite_approval_count").compareTo("")  == 0) tinvite_approval_count = "invite_approval_count";
						else tinvite_approval_count = jobjin.optString("invite_approval_count");
						
						if (jobjin.optString("invite_apply_count").compareTo("")  == 0) tinvite_apply_count = "invite_apply_count";
						else tinvite_apply_count = jobjin.optString("invite_apply_count");	            						
							
						if (jobjin.optString("invite_time").compareTo("")  == 0) tinvite_time = "invite_time";
						else tinvite_time = jobjin.optString("invite_time");
						
						if (jobjin.optString("invite_time_str").compareTo("")  == 0) tinvite_time_str = "invite_time_str";
						else tinvite_time_str = jobjin.optString("invite_time_str");
									            					
						if (jobjin.optString("isview").compareTo("")  == 0) tisview = "isview";
						else tisview = jobjin.optString("isview");
	            			
						if (jobjin.optString("approval_status").compareTo("")  == 0) tapproval_status = "approval_status";
						else tapproval_status = jobjin.optString("approval_status");
									
						if (jobjin.optString("view_count").compareTo("")  == 0) tview_count = "view_count";
						else tview_count = jobjin.optString("view_count");
						
						if (jobjin.optString("comment_count").compareTo("")  == 0) tcomment_count = "comment_count";
						else tcomment_count = jobjin.optString("comment_count");
										            						
	            						
	        			// Each add(i, ...) inserts at position i. Because i climbs from 0 and
	        			// every list gains one item per pass, entry i of this reply sits at index
	        			// i in all thirty lists, which keeps them parallel. Items from an earlier
	        			// reply move to index count and beyond.
	        			mDatingList.post_id.add(i, tpost_id);      			
	        			mDatingList.user_name.add(i, tuser_name);   
	        			mDatingList.user_photo.add(i, tuser_photo);   
	        			mDatingList.user_id.add(i, tuser_id);   
	        			mDatingList.user_jid.add(i, tuser_jid);   
	        			mDatingList.sex.add(i, tsex);        			
	        			mDatingList.birthday.add(i, tbirthday);   
	        			mDatingList.refer_type.add(i, trefer_type);
	        			mDatingList.time.add(i, ttime);   
	        			mDatingList.content.add(i, tcontent);
	        			mDatingList.source.add(i, tsource);        			
	        			mDatingList.address.add(i, taddress);   
	        			mDatingList.region_id.add(i, tregion_id);   
	        			mDatingList.theater_id.add(i, ttheater_id);
	        			mDatingList.movie_id.add(i, tmovie_id);        			
	        			mDatingList.region_name.add(i, tregion_name);   
	        			mDatingList.theater_name.add(i, ttheater_name);   
	        			mDatingList.movie_name.add(i, tmovie_name);
	        			mDatingList.apply_flag.add(i, tapply_flag);        			
	        			mDatingList.invite_way.add(i, tinvite_way);   
	        			mDatingList.invite_target.add(i, tinvite_target);   
	        			mDatingList.invite_max_count.add(i, tinvite_max_count);
	        			mDatingList.invite_approval_count.add(i, tinvite_approval_count);        			
	        			mDatingList.invite_apply_count.add(i, tinvite_apply_count);   
	        			mDatingList.invite_time.add(i, tinvite_time);   
	        			mDatingList.invite_time_str.add(i, tinvite_time_str); 	    			
	        			mDatingList.isview.add(i, tisview);        			
	        			mDatingList.approval_status.add(i, tapproval_status);   
	        			mDatingList.view_count.add(i, tview_count);   
	        			mDatingList.comment_count.add(i, tcomment_count);	    			
            		}			
        					
            		Log.w(TAG, "mDatingList.Count = " + mDatingList.count);
					// returnCode is set before the message is posted, so the receiver sees 0 when
					// DWDating_getDateList arrives after a success.
					returnCode=0;
					Message message = new Message();
					message.what = DWDating_getDateList;
					handler.sendMessage(message);            				
            		
            	}else{
            		// The server reported failure: the message after the catch tells the screen.
            		returnCode=1;
            	}
            	
            }catch (JSONException | UnsupportedEncodingException e) {
	              // Any JSON or decoding failure during the loop leaves the lists holding only the
	              // entries added before the failure.
	              encounteredError = true;
	              Log.w(TAG, "encounteredError ..."+encounteredError);        
	              e.printStackTrace();
	              returnCode=2;
            }
            // returnCode is tested after the try, so both 1 and 2 reach this branch.
            // sendEmptyMessage uses the same code as the success path and carries no data, so a
            // receiver has to check returnCode to tell the two apart.
            if (returnCode != 0) {
            	// A failed list ends the screen's loading too.
            	handler.sendEmptyMessage(DWDating_getDateList);
            }
			break;
		// Parses exactly like getDateList into the same mDatingList. It differs in posting
		// DWDating_getParticularDate, in never setting encounteredError, and in posting nothing
		// when the reply fails.
		case "getParticularDate":	
			Log.w(TAG, "onAnalyzeResponse ... getParticularDate");
			
	        try {	
            	JSONObject jobj = new JSONObject(response);
            	mDatingList.error_code = jobj.optString("error_code");
            	mDatingList.error_message = jobj.optString("error_message");
            	Log.w(TAG, "error_code = " + mDatingList.error_code);
            	Log.w(TAG, "error_message = " + mDatingList.error_message);
            	Log.w(TAG, jobj.getString("data"));
            	
            	if ((mDatingList.error_message.contains("Succeeded"))){
            		            		
            		jArray= jobj.optJSONArray("data");
            		// Even a single post is read from an array. When data holds one entry, that
            		// post appears at index 0 of each mDatingList list.
            		mDatingList.count = jArray.length();
            		for (int i = 0; i < mDatingList.count; i++) {
            			jobjin=jArray.optJSONObject(i);
            			
            			String tpost_id = "", tuser_name = "",
	            				tuser_photo = "", tuser_id = "",
	            				tuser_jid = "", tsex = "", 
	            				tbirthday = "", trefer_type = "",
	            				ttime= "", tcontent= "", 
	            				tsource= "", taddress= "",
	            				tregion_id= "",tregion_name= "",
	            				ttheater_id= "",ttheater_name = "", 
	            				tmovie_id= "",tmovie_name= "",
	            				tapply_flag = "", tinvite_way = "",
	            				tinvite_target = "", tinvite_max_count = "",
	            				tinvite_approval_count = "", tinvite_apply_count = "",
	            				tinvite_time = "", tinvite_time_str = "",    					
	            				tisview = "", tapproval_status= "",
	            				tview_count= "",tcomment_count= "";
            			 // Same placeholder rule as getDateList: an empty or missing field becomes
            			 // its own key name, and only user_name and content are decoded.
            			 if (jobjin.optString("post_id").compareTo("")  == 0) tpost_id = "post_id";
						else tpost_id = jobjin.optString("post_id");
            			
						if (jobjin.optString("user_name").compareTo("")  == 0) tuser_name = "user_name";
						else tuser_name = URLDecoder.decode(jobjin.optString("user_name"), "UTF-8");
            			
						if (jobjin.optString("user_photo").compareTo("")  == 0) tuser_photo = "user_photo";
						else tuser_photo = jobjin.optString("user_photo");
	            						
						if (jobjin.optString("user_id").compareTo("")  == 0) tuser_id = "user_id";
						else tuser_id = jobjin.optString("user_id");
	            			
						if (jobjin.optString("user_jid").compareTo("")  == 0) tuser_jid = "user_jid";
						else tuser_jid = jobjin.optString("user_jid");
	            			
						if (jobjin.optString("sex").compareTo("")  == 0) tsex = "sex";
						else tsex = jobjin.optString("sex");
	            			
						if (jobjin.optString("birthday").compareTo("")  == 0) tbirthday = "birthday";
						else tbirthday = jobjin.optString("birthday");
	            			
						if (jobjin.optString("refer_type").compareTo("")  == 0) trefer_type = "refer_type";
						else trefer_type = jobjin.optString("refer_type");
	            			
						if (jobjin.optString("time").compareTo("")  == 0) ttime = "time";
						else ttime = jobjin.optString("time");
						
						if (jobjin.optString("content").compareTo("")  == 0) tcontent = "content";						
						else tcontent = URLDecoder.decode(jobjin.optString("content"), "UTF-8");
	            			
						if (jobjin.optString("source").compareTo("")  == 0) tsource = "source";
						else tsource = jobjin.optString("source");
	            			
						if (jobjin.optString("address").compareTo("")  == 0) taddress = "address";
						else taddress = jobjin.optString("address");
						
						if (jobjin.optString("region_id").compareTo("")  == 0) tregion_id = "region_id";
						else tregion_id= jobjin.optString("region_id");
						
						if (jobjin.optString("region_name").compareTo("")  == 0) tregion_name = "region_name";
						else tregion_name = jobjin.optString("region_name");

						if (jobjin.optString("theater_id").compareTo("")  == 0) ttheater_id= "theater_id";
						else ttheater_id= jobjin.optString("theater_id");
						
						if (jobjin.optString("theater_name").compareTo("")  == 0) ttheater_name = "theater_name";
						else ttheater_name = jobjin.optString("theater_name");
						
						if (jobjin.optString("movie_id").compareTo("")  == 0) tmovie_id = "movie_id";
						else tmovie_id= jobjin.optString("movie_id");
						
						if (jobjin.optString("movie_name").compareTo("")  == 0) tmovie_name = "movie_name";
						else tmovie_name = jobjin.optString("movie_name");
						
						if (jobjin.optString("apply_flag").compareTo("")  == 0) tapply_flag = "apply_flag";
						else tapply_flag = jobjin.optString("apply_flag");
						
						if (jobjin.optString("invite_way").compareTo("")  == 0) tinvite_way = "invite_way";
						else tinvite_way = jobjin.optString("invite_way");
						
						if (jobjin.optString("invite_target").compareTo("")  == 0) tinvite_target = "invite_target";
						else tinvite_target = jobjin.optString("invite_target");
						
						if (jobjin.optString("invite_max_count").compareTo("")  == 0) tinvite_max_count = "invite_max_count";
						else tinvite_max_count = jobjin.optString("invite_max_count");
						
						if (jobjin.optString("invite_approval_count").compareTo("")  == 0) tinvite_approval_count = "invite_approval_count";
						else tinvite_approval_count = jobjin.optString("invite_approval_count");
						
						if (jobjin.optString("invite_apply_count").compareTo("")  == 0) tinvite_apply_count = "invite_apply_count";
						else tinvite_apply_count = jobjin.optString("invite_apply_count");	            						
							
						if (jobjin.optString("invite_time").compareTo("")  == 0) tinvite_time = "invite_time";
						else tinvite_time = jobjin.optString("invite_time");
						
						if (jobjin.optString("invite_time_str").compareTo("")  == 0) tinvite_time_str = "invite_time_str";
						else tinvite_time_str = jobjin.optString("invite_time_str");
									            					
						if (jobjin.optString("isview").compareTo("")  == 0) tisview = "isview";
						else tisview = jobjin.optString("isview");
	            			
						if (jobjin.optString("approval_status").compareTo("")  == 0) tapproval_status = "approval_status";
						else tapproval_status = jobjin.optString("approval_status");
									
						if (jobjin.optString("view_count").compareTo("")  == 0) tview_count = "view_count";
						else tview_count = jobjin.optString("view_count");
						
						if (jobjin.optString("comment_count").compareTo("")  == 0) tcomment_count = "comment_count";
						else tcomment_count = jobjin.optString("comment_count");
										            						
	            						
	        			// Inserts at index i keep the thirty lists parallel, in the same way as
	        			// the getDateList loop.
	        			mDatingList.post_id.add(i, tpost_id);      			
	        			mDatingList.user_name.add(i, tuser_name);   
	        			mDatingList.user_photo.add(i, tuser_photo);   
	        			mDatingList.user_id.add(i, tuser_id);   
	        			mDatingList.user_jid.add(i, tuser_jid);   
	        			mDatingList.sex.add(i, tsex);        			
	        			mDatingList.birthday.add(i, tbirthday);   
	        			mDatingList.refer_type.add(i, trefer_type);
	        			mDatingList.time.add(i, ttime);   
	        			mDatingList.content.add(i, tcontent);
	        			mDatingList.source.add(i, tsource);        			
	        			mDatingList.address.add(i, taddress);   
	        			mDatingList.region_id.add(i, tregion_id);   
	        			mDatingList.theater_id.add(i, ttheater_id);
	        			mDatingList.movie_id.add(i, tmovie_id);        			
	        			mDatingList.region_name.add(i, tregion_name);   
	        			mDatingList.theater_name.add(i, ttheater_name);   
	        			mDatingList.movie_name.add(i, tmovie_name);
	        			mDatingList.apply_flag.add(i, tapply_flag);        			
	        			mDatingList.invite_way.add(i, tinvite_way);   
	        			mDatingList.invite_target.add(i, tinvite_target);   
	        			mDatingList.invite_max_count.add(i, tinvite_max_count);
	        			mDatingList.invite_approval_count.add(i, tinvite_approval_count);        			
	        			mDatingList.invite_apply_count.add(i, tinvite_apply_count);   
	        			mDatingList.invite_time.add(i, tinvite_time);   
	        			mDatingList.invite_time_str.add(i, tinvite_time_str); 	    			
	        			mDatingList.isview.add(i, tisview);        			
	        			mDatingList.approval_status.add(i, tapproval_status);   
	        			mDatingList.view_count.add(i, tview_count);   
	        			mDatingList.comment_count.add(i, tcomment_count);	    			
            		}	
        					
            		Log.w(TAG, "mDatingList.Count = " + mDatingList.count);
            		// Set before posting, so the receiver of DWDating_getParticularDate sees 0.
            		returnCode=0;
            		Message message = new Message();
    				message.what = DWDating_getParticularDate;
    				handler.sendMessage(message);            				
            		
            	}else{
            		// A server-reported failure sets 1 and posts no message, so no
            		// DWDating_getParticularDate arrives for it.
            		returnCode=1;
            	}
            	
            }catch (JSONException e) {
	              e.printStackTrace();
	              returnCode=2;
            } catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			break;
		// Same parsing as getDateList into the same mDatingList. The two requests hit one
		// endpoint, so the message code DWDating_getTaDateList is what lets a receiver tell these
		// replies apart.
		case "getTaDateList":
			Log.w(TAG, "onAnalyzeResponse ... getTaDateList");
			
	        try {	
            		JSONObject jobj = new JSONObject(response);
            		mDatingList.error_code = jobj.optString("error_code");
            		mDatingList.error_message = jobj.optString("error_message");
            		Log.w(TAG, "error_code = " + mDatingList.error_code);
            		Log.w(TAG, "error_message = " + mDatingList.error_message);
            		Log.w(TAG, jobj.getString("data"));
            	
            	if ((mDatingList.error_message.contains("Succeeded"))){
            		            		
            		jArray= jobj.optJSONArray("data");
            		// count comes from this reply alone, even though the thirty lists may still
            		// hold entries from earlier list replies past that index.
            		mDatingList.count = jArray.length();
            		for (int i = 0; i < mDatingList.count; i++) {
            			jobjin=jArray.optJSONObject(i);
            			
            			String tpost_id = "", tuser_name = "",
	            				tuser_photo = "", tuser_id = "",
	            				tuser_jid = "", tsex = "", 
	            				tbirthday = "", trefer_type = "",
	            				ttime= "", tcontent= "", 
	            				tsource= "", taddress= "",
	            				tregion_id= "",tregion_name= "",
	            				ttheater_id= "",ttheater_name = "", 
	            				tmovie_id= "",tmovie_name= "",
	            				tapply_flag = "", tinvite_way = "",
	            				tinvite_target = "", tinvite_max_count = "",
	            				tinvite_approval_count = "", tinvite_apply_count = "",
	            				tinvite_time = "", tinvite_time_str = "",    					
	            				tisview = "", tapproval_status= "",
	            				tview_count= "",tcomment_count= "";
            			 // Same placeholder rule as getDateList: an empty field stores its key
            			 // name, and only user_name and content are decoded.
            			 if (jobjin.optString("post_id").compareTo("")  == 0) tpost_id = "post_id";
						else tpost_id = jobjin.optString("post_id");
            			
						if (jobjin.optString("user_name").compareTo("")  == 0) tuser_name = "user_name";
						else tuser_name = URLDecoder.decode(jobjin.optString("user_name"), "UTF-8");
            			
						if (jobjin.optString("user_photo").compareTo("")  == 0) tuser_photo = "user_photo";
						else tuser_photo = jobjin.optString("user_photo");
	            						
						if (jobjin.optString("user_id").compareTo("")  == 0) tuser_id = "user_id";
						else tuser_id = jobjin.optString("user_id");
	            			
						if (jobjin.optString("user_jid").compareTo("")  == 0) tuser_jid = "user_jid";
						else tuser_jid = jobjin.optString("user_jid");
	            			
						if (jobjin.optString("sex").compareTo("")  == 0) tsex = "sex";
						else tsex = jobjin.optString("sex");
	            			
						if (jobjin.optString("birthday").compareTo("")  == 0) tbirthday = "birthday";
						else tbirthday = jobjin.optString("birthday");
	            			
						if (jobjin.optString("refer_type").compareTo("")  == 0) trefer_type = "refer_type";
						else trefer_type = jobjin.optString("refer_type");
	            			
						if (jobjin.optString("time").compareTo("")  == 0) ttime = "time";
						else ttime = jobjin.optString("time");
						
						if (jobjin.optString("content").compareTo("")  == 0) tcontent = "content";						
						else tcontent = URLDecoder.decode(jobjin.optString("content"), "UTF-8");
	            			
						if (jobjin.optString("source").compareTo("")  == 0) tsource = "source";
						else tsource = jobjin.optString("source");
	            			
						if (jobjin.optString("address").compareTo("")  == 0) taddress = "address";
						else taddress = jobjin.optString("address");
						
						if (jobjin.optString("region_id").compareTo("")  == 0) tregion_id = "region_id";
						else tregion_id= jobjin.optString("region_id");
						
						if (jobjin.optString("region_name").compareTo("")  == 0) tregion_name = "region_name";
						else tregion_name = jobjin.optString("region_name");

						if (jobjin.optString("theater_id").compareTo("")  == 0) ttheater_id= "theater_id";
						else ttheater_id= jobjin.optString("theater_id");
						
						if (jobjin.optString("theater_name").compareTo("")  == 0) ttheater_name = "theater_name";
						else ttheater_name = jobjin.optString("theater_name");
						
						if (jobjin.optString("movie_id").compareTo("")  == 0) tmovie_id = "movie_id";
						else tmovie_id= jobjin.optString("movie_id");
						
						if (jobjin.optString("movie_name").compareTo("")  == 0) tmovie_name = "movie_name";
						else tmovie_name = jobjin.optString("movie_name");
						
						if (jobjin.optString("apply_flag").compareTo("")  == 0) tapply_flag = "apply_flag";
						else tapply_flag = jobjin.optString("apply_flag");
						
						if (jobjin.optString("invite_way").compareTo("")  == 0) tinvite_way = "invite_way";
						else tinvite_way = jobjin.optString("invite_way");
						
						if (jobjin.optString("invite_target").compareTo("")  == 0) tinvite_target = "invite_target";
						else tinvite_target = jobjin.optString("invite_target");
						
						if (jobjin.optString("invite_max_count").compareTo("")  == 0) tinvite_max_count = "invite_max_count";
						else tinvite_max_count = jobjin.optString("invite_max_count");
						
						if (jobjin.optString("invite_approval_count").compareTo("")  == 0) tinvite_approval_count = "invite_approval_count";
						else tinvite_approval_count = jobjin.optString("invite_approval_count");
						
						if (jobjin.optString("invite_apply_count").compareTo("")  == 0) tinvite_apply_count = "invite_apply_count";
						else tinvite_apply_count = jobjin.optString("invite_apply_count");	            						
							
						if (jobjin.optString("invite_time").compareTo("")  == 0) tinvite_time = "invite_time";
						else tinvite_time = jobjin.optString("invite_time");
						
						if (jobjin.optString("invite_time_str").compareTo("")  == 0) tinvite_time_str = "invite_time_str";
						else tinvite_time_str = jobjin.optString("invite_time_str");
									            					
						if (jobjin.optString("isview").compareTo("")  == 0) tisview = "isview";
						else tisview = jobjin.optString("isview");
	            			
						if (jobjin.optString("approval_status").compareTo("")  == 0) tapproval_status = "approval_status";
						else tapproval_status = jobjin.optString("approval_status");
									
						if (jobjin.optString("view_count").compareTo("")  == 0) tview_count = "view_count";
						else tview_count = jobjin.optString("view_count");
						
						if (jobjin.optString("comment_count").compareTo("")  == 0) tcomment_count = "comment_count";
						else tcomment_count = jobjin.optString("comment_count");
										            						
	            						
	        			// Inserts at index i keep the thirty lists parallel, with older entries
	        			// pushed past this reply's count.
	        			mDatingList.post_id.add(i, tpost_id);      			
	        			mDatingList.user_name.add(i, tuser_name);   
	        			mDatingList.user_photo.add(i, tuser_photo);   
	        			mDatingList.user_id.add(i, tuser_id);   
	        			mDatingList.user_jid.add(i, tuser_jid);   
	        			mDatingList.sex.add(i, tsex);        			
	        			mDatingList.birthday.add(i, tbirthday);   
	        			mDatingList.refer_type.add(i, trefer_type);
	        			mDatingList.time.add(i, ttime);   
	        			mDatingList.content.add(i, tcontent);
	        			mDatingList.source.add(i, tsource);        			
	        			mDatingList.address.add(i, taddress);   
	        			mDatingList.region_id.add(i, tregion_id);   
	        			mDatingList.theater_id.add(i, ttheater_id);
	        			mDatingList.movie_id.add(i, tmovie_id);        			
	        			mDatingList.region_name.add(i, tregion_name);   
	        			mDatingList.theater_name.add(i, ttheater_name);   
	        			mDatingList.movie_name.add(i, tmovie_name);
	        			mDatingList.apply_flag.add(i, tapply_flag);        			
	        			mDatingList.invite_way.add(i, tinvite_way);   
	        			mDatingList.invite_target.add(i, tinvite_target);   
	        			mDatingList.invite_max_count.add(i, tinvite_max_count);
	        			mDatingList.invite_approval_count.add(i, tinvite_approval_count);        			
	        			mDatingList.invite_apply_count.add(i, tinvite_apply_count);   
	        			mDatingList.invite_time.add(i, tinvite_time);   
	        			mDatingList.invite_time_str.add(i, tinvite_time_str); 	    			
	        			mDatingList.isview.add(i, tisview);        			
	        			mDatingList.approval_status.add(i, tapproval_status);   
	        			mDatingList.view_count.add(i, tview_count);   
	        			mDatingList.comment_count.add(i, tcomment_count);	    			
            		}			
        					
            		Log.w(TAG, "mDatingList.Count = " + mDatingList.count);
					// Set before posting, so the receiver of DWDating_getTaDateList reads 0.
					returnCode=0;
            		Message message = new Message();
    				message.what = DWDating_getTaDateList;
    				handler.sendMessage(message);            				
            		
            	}else{
            		returnCode=1;
            	}
            	
            }catch (JSONException | UnsupportedEncodingException e) {
	              // Marks the shared error flag, as getDateList and getMyDateList do.
	              encounteredError = true;
	              Log.w(TAG, "encounteredError ..."+encounteredError);        
	              e.printStackTrace();
	              returnCode=2;
            }
            // Runs for both 1 and 2 and posts the same code as success, so the receiver must check
            // returnCode.
            if (returnCode != 0) {
            	// A failed list ends the screen's loading too.
            	handler.sendEmptyMessage(DWDating_getTaDateList);
            }
			break;
		// Here data is an object whose comment_list array holds the comments. Each comment becomes
		// one CommentLineItem added to mCommentArrayList, instead of a set of parallel string
		// lists.
		case "getCommentList":	
			Log.w(TAG, "onAnalyzeResponse ... getCommentList");			
	        try {	
	            	JSONObject jobj = new JSONObject(response);
	            	mCommentArrayList_error_code = jobj.optString("error_code");
	            	mCommentArrayList_error_message = jobj.optString("error_message");
	            	// Logs the number of top-level keys in the reply, which helps when a reply
	            	// lacks data.
	            	Log.w(TAG, "onAnalyzeResponse ... " + "jobj.length(): "+  jobj.length());
	            	JSONObject dataObject ;
	            	JSONArray AllCommentData;
	            	JSONObject comment_data;
	            	if ((mCommentArrayList_error_message.contains("Succeeded"))){
		            		// getJSONObject and getJSONArray throw when data or comment_list is
		            		// missing or has the wrong type, so such a reply ends in the catch
		            		// with returnCode 2.
		            		dataObject = jobj.getJSONObject("data");
		            		AllCommentData= dataObject.getJSONArray("comment_list");	
		            		Log.w(TAG, "onAnalyzeResponse ... " + "AllCommentData.length(): "+  AllCommentData.length());
		            		// The count comes from this reply's comment_list length. An empty list
		            		// gives 0 and is still reported as a success.
		            		mCommentArrayList_count = AllCommentData.length();
		            		for (int i = 0; i < mCommentArrayList_count; i++) {
		            			Log.w(TAG, "detail loop .....start");
		            			// getJSONObject throws for an entry that is not an object.
		            			// Comments added before that entry stay in the list, and
		            			// returnCode becomes 2.
		            			comment_data = AllCommentData.getJSONObject(i);		
		            			// A new item for each comment, so every entry in mCommentArrayList
		            			// is a separate object.
		            			CommentLineItem tCommentLineItem = new CommentLineItem ();
		            			
		            			// Logs comment_id before it is assigned, so this line shows the
		            			// value a new CommentLineItem starts with.
		            			Log.w(TAG, "tCommentLineItem.comment_id = " +  tCommentLineItem.comment_id);
		            			// An empty or missing field stores its own key name. Example: a
		            			// comment with no target_name stores the text target_name.
		            			if (comment_data.optString("comment_id").compareTo("")  == 0) tCommentLineItem.comment_id = "comment_id";
		    					else tCommentLineItem.comment_id = comment_data.optString("comment_id");
		            			
		    					if (comment_data.optString("user_id").compareTo("")  == 0) tCommentLineItem.user_id = "user_id";
		    					else tCommentLineItem.user_id = comment_data.optString("user_id");
		    					
		    					if (comment_data.optString("user_jid").compareTo("")  == 0) tCommentLineItem.user_jid = "user_jid";
		    					else tCommentLineItem.user_jid = comment_data.optString("user_jid");
		    					
		    					// Only user_name and content are URL-decoded as UTF-8.
		    					// target_name, like the other fields, is stored as received.
		    					if (comment_data.optString("user_name").compareTo("")  == 0) tCommentLineItem.user_name = "user_name";
		    					else tCommentLineItem.user_name = URLDecoder.decode(comment_data.optString("user_name"), "UTF-8");
		    					
		    					if (comment_data.optString("user_photo").compareTo("")  == 0) tCommentLineItem.user_photo = "user_photo";
		    					else tCommentLineItem.user_photo = comment_data.optString("user_photo");
		            						
		    					if (comment_data.optString("sex").compareTo("")  == 0) tCommentLineItem.sex = "sex";
		    					else tCommentLineItem.sex = comment_data.optString("sex");
		    					
		    					if (comment_data.optString("birthday").compareTo("")  == 0) tCommentLineItem.birthday = "birthday";
		    					else tCommentLineItem.birthday = comment_data.optString("birthday");
		            			
		    					if (comment_data.optString("target_id").compareTo("")  == 0) tCommentLineItem.target_id = "target_id";
		    					else tCommentLineItem.target_id = comment_data.optString("target_id");
		    					
		    					if (comment_data.optString("target_name").compareTo("")  == 0) tCommentLineItem.target_name = "target_name";
		    					else tCommentLineItem.target_name = comment_data.optString("target_name");
		            			
		    					if (comment_data.optString("time").compareTo("")  == 0) tCommentLineItem.time = "time";
		    					else tCommentLineItem.time = comment_data.optString("time");
		            			
		    					if (comment_data.optString("content").compareTo("")  == 0) tCommentLineItem.content = "content";						
		    					else tCommentLineItem.content = URLDecoder.decode(comment_data.optString("content"), "UTF-8");		    					 
		    					
		    					Log.w(TAG, "tCommentLineItem.content = " +  tCommentLineItem.content);
		        			// add(i, ...) places this reply's comments at indexes 0 to count-1 in
		        			// server order, ahead of any items already held.
		        			mCommentArrayList.add(i, tCommentLineItem );      			
		            			
		            			
		        			Log.w(TAG, "detail loop .....end");	    			
		            		}		
		        					
		            		// Logs the full list size, which exceeds mCommentArrayList_count when
		            		// earlier items remain.
		            		Log.w(TAG, "mCommentArrayList.Count = " + mCommentArrayList.size());
		                	 
						
						// Set before posting, so the receiver of DWDating_getCommentList reads 0.
						returnCode=0;
						Message message = new Message();
						message.what = DWDating_getCommentList;
						handler.sendMessage(message);   		
	            		
	            	}else{
	            		// A server-reported failure sets 1. Unlike the date lists, no message is
	            		// posted and encounteredError is left alone.
	            		returnCode=1;
	            	}
	            	
	            }catch (JSONException | UnsupportedEncodingException e) {
		              e.printStackTrace();
		              returnCode=2;
	            }
			break;
			
		// Same parsing as getDateList into the same mDatingList. It is told apart from
		// getTaDateList only by the message code DWDating_getMyDateList.
		case "getMyDateList":
			Log.w(TAG, "onAnalyzeResponse ... getMyDateList");
			
	        try {	
            		JSONObject jobj = new JSONObject(response);
            		mDatingList.error_code = jobj.optString("error_code");
            		mDatingList.error_message = jobj.optString("error_message");
            		Log.w(TAG, "error_code = " + mDatingList.error_code);
            		Log.w(TAG, "error_message = " + mDatingList.error_message);
            		Log.w(TAG, jobj.getString("data"));
            	
            	if ((mDatingList.error_message.contains("Succeeded"))){
            		            		
            		jArray= jobj.optJSONArray("data");
            		// As in the other list cases, count counts only this reply's entries.
            		mDatingList.count = jArray.length();
            		for (int i = 0; i < mDatingList.count; i++) {
            			jobjin=jArray.optJSONObject(i);
            			
            			String tpost_id = "", tuser_name = "",
	            				tuser_photo = "", tuser_id = "",
	            				tuser_jid = "", tsex = "", 
	            				tbirthday = "", trefer_type = "",
	            				ttime= "", tcontent= "", 
	            				tsource= "", taddress= "",
	            				tregion_id= "",tregion_name= "",
	            				ttheater_id= "",ttheater_name = "", 
	            				tmovie_id= "",tmovie_name= "",
	            				tapply_flag = "", tinvite_way = "",
	            				tinvite_target = "", tinvite_max_count = "",
	            				tinvite_approval_count = "", tinvite_apply_count = "",
	            				tinvite_time = "", tinvite_time_str = "",    					
	            				tisview = "", tapproval_status= "",
	            				tview_count= "",tcomment_count= "";
            			// Same placeholder rule: an empty or missing field stores its key name,
            			// and only user_name and content are decoded.
            			if (jobjin.optString("post_id").compareTo("")  == 0) tpost_id = "post_id";
						else tpost_id = jobjin.optString("post_id");
            			
						if (jobjin.optString("user_name").compareTo("")  == 0) tuser_name = "user_name";
						else tuser_name = URLDecoder.decode(jobjin.optString("user_name"), "UTF-8");
            			
						if (jobjin.optString("user_photo").compareTo("")  == 0) tuser_photo = "user_photo";
						else tuser_photo = jobjin.optString("user_photo");
	            						
						if (jobjin.optString("user_id").compareTo("")  == 0) tuser_id = "user_id";
						else tuser_id = jobjin.optString("user_id");
	            			
						if (jobjin.optString("user_jid").compareTo("")  == 0) tuser_jid = "user_jid";
						else tuser_jid = jobjin.optString("user_jid");
	            			
						if (jobjin.optString("sex").compareTo("")  == 0) tsex = "sex";
						else tsex = jobjin.optString("sex");
	            			
						if (jobjin.optString("birthday").compareTo("")  == 0) tbirthday = "birthday";
						else tbirthday = jobjin.optString("birthday");
	            			
						if (jobjin.optString("refer_type").compareTo("")  == 0) trefer_type = "refer_type";
						else trefer_type = jobjin.optString("refer_type");
	            			
						if (jobjin.optString("time").compareTo("")  == 0) ttime = "time";
						else ttime = jobjin.optString("time");
						
						if (jobjin.optString("content").compareTo("")  == 0) tcontent = "content";						
						else tcontent = URLDecoder.decode(jobjin.optString("content"), "UTF-8");
	            			
						if (jobjin.optString("source").compareTo("")  == 0) tsource = "source";
						else tsource = jobjin.optString("source");
	            			
						if (jobjin.optString("address").compareTo("")  == 0) taddress = "address";
						else taddress = jobjin.optString("address");
						
						if (jobjin.optString("region_id").compareTo("")  == 0) tregion_id = "region_id";
						else tregion_id= jobjin.optString("region_id");
						
						if (jobjin.optString("region_name").compareTo("")  == 0) tregion_name = "region_name";
						else tregion_name = jobjin.optString("region_name");

						if (jobjin.optString("theater_id").compareTo("")  == 0) ttheater_id= "theater_id";
						else ttheater_id= jobjin.optString("theater_id");
						
						if (jobjin.optString("theater_name").compareTo("")  == 0) ttheater_name = "theater_name";
						else ttheater_name = jobjin.optString("theater_name");
						
						if (jobjin.optString("movie_id").compareTo("")  == 0) tmovie_id = "movie_id";
						else tmovie_id= jobjin.optString("movie_id");
						
						if (jobjin.optString("movie_name").compareTo("")  == 0) tmovie_name = "movie_name";
						else tmovie_name = jobjin.optString("movie_name");
						
						if (jobjin.optString("apply_flag").compareTo("")  == 0) tapply_flag = "apply_flag";
						else tapply_flag = jobjin.optString("apply_flag");
						
						if (jobjin.optString("invite_way").compareTo("")  == 0) tinvite_way = "invite_way";
						else tinvite_way = jobjin.optString("invite_way");
						
						if (jobjin.optString("invite_target").compareTo("")  == 0) tinvite_target = "invite_target";
						else tinvite_target = jobjin.optString("invite_target");
						
						if (jobjin.optString("invite_max_count").compareTo("")  == 0) tinvite_max_count = "invite_max_count";
						else tinvite_max_count = jobjin.optString("invite_max_count");
						
						if (jobjin.optString("invite_approval_count").compareTo("")  == 0) tinvite_approval_count = "invite_approval_count";
						else tinvite_approval_count = jobjin.optString("invite_approval_count");
						
						if (jobjin.optString("invite_apply_count").compareTo("")  == 0) tinvite_apply_count = "invite_apply_count";
						else tinvite_apply_count = jobjin.optString("invite_apply_count");	            						
							
						if (jobjin.optString("invite_time").compareTo("")  == 0) tinvite_time = "invite_time";
						else tinvite_time = jobjin.optString("invite_time");
						
						if (jobjin.optString("invite_time_str").compareTo("")  == 0) tinvite_time_str = "invite_time_str";
						else tinvite_time_str = jobjin.optString("invite_time_str");
									            					
						if (jobjin.optString("isview").compareTo("")  == 0) tisview = "isview";
						else tisview = jobjin.optString("isview");
	            			
						if (jobjin.optString("approval_status").compareTo("")  == 0) tapproval_status = "approval_status";
						else tapproval_status = jobjin.optString("approval_status");
									
						if (jobjin.optString("view_count").compareTo("")  == 0) tview_count = "view_count";
						else tview_count = jobjin.optString("view_count");
						
						if (jobjin.optString("comment_count").compareTo("")  == 0) tcomment_count = "comment_count";
						else tcomment_count = jobjin.optString("comment_count");
										            						
	            						
	        			// Inserts at index i keep the thirty lists parallel, with older entries
	        			// pushed past this reply's count.
	        			mDatingList.post_id.add(i, tpost_id);      			
	        			mDatingList.user_name.add(i, tuser_name);   
	        			mDatingList.user_photo.add(i, tuser_photo);   
	        			mDatingList.user_id.add(i, tuser_id);   
	        			mDatingList.user_jid.add(i, tuser_jid);   
	        			mDatingList.sex.add(i, tsex);        			
	        			mDatingList.birthday.add(i, tbirthday);   
	        			mDatingList.refer_type.add(i, trefer_type);
	        			mDatingList.time.add(i, ttime);   
	        			mDatingList.content.add(i, tcontent);
	        			mDatingList.source.add(i, tsource);        			
	        			mDatingList.address.add(i, taddress);   
	        			mDatingList.region_id.add(i, tregion_id);   
	        			mDatingList.theater_id.add(i, ttheater_id);
	        			mDatingList.movie_id.add(i, tmovie_id);        			
	        			mDatingList.region_name.add(i, tregion_name);   
	        			mDatingList.theater_name.add(i, ttheater_name);   
	        			mDatingList.movie_name.add(i, tmovie_name);
	        			mDatingList.apply_flag.add(i, tapply_flag);        			
	        			mDatingList.invite_way.add(i, tinvite_way);   
	        			mDatingList.invite_target.add(i, tinvite_target);   
	        			mDatingList.invite_max_count.add(i, tinvite_max_count);
	        			mDatingList.invite_approval_count.add(i, tinvite_approval_count);        			
	        			mDatingList.invite_apply_count.add(i, tinvite_apply_count);   
	        			mDatingList.invite_time.add(i, tinvite_time);   
	        			mDatingList.invite_time_str.add(i, tinvite_time_str); 	    			
	        			mDatingList.isview.add(i, tisview);        			
	        			mDatingList.approval_status.add(i, tapproval_status);   
	        			mDatingList.view_count.add(i, tview_count);   
	        			mDatingList.comment_count.add(i, tcomment_count);	    			
            		}			
        					
            		Log.w(TAG, "mDatingList.Count = " + mDatingList.count);
					// Set before posting, so the receiver of DWDating_getMyDateList reads 0.
					returnCode=0;
            		Message message = new Message();
    	    		message.what = DWDating_getMyDateList;
    				handler.sendMessage(message);            				
            		
            	}else{
            		returnCode=1;
            	}
            	
            }catch (JSONException | UnsupportedEncodingException e) {
	              // Marks the shared error flag that the other two list cases also set.
	              encounteredError = true;
	              Log.w(TAG, "encounteredError ..."+encounteredError);        
	              e.printStackTrace();
	              returnCode=2;
            }
            // Runs for both 1 and 2 and posts the same code as success, so the receiver must check
            // returnCode.
            if (returnCode != 0) {
            	// A failed list ends the screen's loading too.
            	handler.sendEmptyMessage(DWDating_getMyDateList);
            }
			break;
		default:
			break;
		}
	}	
	/**
	 * Receives the Context from the calling activity.
	 */
	public void setContext(Context context) {
		this.ctx = context;
	}
	/**
	 * Packs the fourteen given values into a new Dating without checking, trimming or encoding any
	 * of them; the result is what Dating2Json serializes. Being static, it reads and writes no
	 * instance field, so calling it never changes this object's mDating.
	 */
	public static Dating makeDating(
			String api_token, String refer_type, String invite_way,
			String invite_target, String invite_max_count, String invite_time,String invite_time_str, 
			String address, String region_id, String theater_id, String movie_id, 
			String latitude,	String longitude, String content){
		// The local has the same name as the instance field mDating but is a separate new object,
		// which is returned to the caller.
		Dating mDating = new Dating();		
		mDating.api_token = api_token;	
		mDating.refer_type = refer_type;
		mDating.invite_way = invite_way;
		mDating.invite_target = invite_target;
		mDating.invite_max_count = invite_max_count;
		mDating.invite_time = invite_time;
		mDating.invite_time_str = invite_time_str;
		mDating.address = address;
		mDating.region_id = region_id;
		mDating.theater_id = theater_id;
		mDating.movie_id = movie_id;	
		mDating.latitude = latitude;
		mDating.longitude = longitude;	
		mDating.content = content;	
		return mDating;
	}
	/**
	 * Serializes a Dating in two forms: one JSON text in JsonString, and each field in its own
	 * numbered field from JsonString1 to JsonString14. The parameter hides the instance field
	 * mDating, so the post passed in is used, not the one filled by publishDate.
	 */
	public void Dating2Json( Dating mDating ){  		
        try {
        	 JSONObject jobj = new JSONObject();
				
        		// org.json drops a key whose value is null, so a null field is left out of
        		// JsonString while its numbered field below is set to null.
        		jobj.put("api_token",mDating.api_token);
        		jobj.put("refer_type",mDating.refer_type);
        		jobj.put("invite_way", mDating.invite_way);
        		jobj.put("invite_target",mDating.invite_target);
        		jobj.put("invite_max_count", mDating.invite_max_count);
        		jobj.put("invite_time", mDating.invite_time);
        		jobj.put("invite_time_str", mDating.invite_time_str);
        		jobj.put("address",mDating.address);
        		jobj.put("region_id", mDating.region_id);
        		jobj.put("theater_id", mDating.theater_id);
        		jobj.put("movie_id", mDating.movie_id);
        		jobj.put("latitude", mDating.latitude);
        		jobj.put("longitude", mDating.longitude);
        		jobj.put("content", mDating.content);            		
        		// JsonString is assigned only after every put has succeeded. If a put throws,
        		// JsonString and all numbered fields keep the values from the previous call.
        		JsonString = jobj.toString();
        		Log.w(TAG, "JSON Dating : "+JsonString);
        		// The numbered fields follow the order of makeDating's parameters: 1 is api_token,
        		// 7 is invite_time_str, 8 is address, and 14 is content.
        		JsonString1=mDating.api_token;
        		JsonString2=mDating.refer_type;
        		JsonString3=mDating.invite_way;
        		JsonString4=mDating.invite_target;
        		JsonString5=mDating.invite_max_count;
        		JsonString6=mDating.invite_time;
        		JsonString7=mDating.invite_time_str;
        		JsonString8=mDating.address;
        		JsonString9=mDating.region_id;
        		JsonString10=mDating.theater_id;
        		JsonString11=mDating.movie_id;
        		JsonString12=mDating.latitude;
        		JsonString13=mDating.longitude;
        		JsonString14=mDating.content;
        } catch (Exception e1) {
            		e1.printStackTrace();
            		// Uses 2, the same code onAnalyzeResponse uses for a parse failure.
            		returnCode=2;
        }			
	}


}
