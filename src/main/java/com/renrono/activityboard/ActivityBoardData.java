/*
 * Fetches activity-board posts and their comments from a remote HTTP API through a Volley
 * RequestQueue, flattens each JSON item into a map of strings plus a "source" list, and hands the
 * whole list to one registered listener. initData stores the caller's queue and filter values and
 * immediately sends the first post query, so the listener must be set before any response arrives,
 * because every success callback calls it directly. Post results reach the listener with type 0
 * and comment results with type 1, each tagged with the post id that was requested. Publishing a
 * reply re-queries that single post, while a like request writes the returned count straight into
 * a given TextView.
 */
package com.renrono.activityboard;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrono.mihuaer.MihuaerConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBoardData {

    private Context con;
    private RequestQueue rq;
    /**
     * Both endpoint bases end in "?" so the query parameters can be appended directly by string
     * concatenation.
     */
    private String apiUrl = MihuaerConfig.APIHost + "Post/getPostList?";
    private String detailApiUrl = MihuaerConfig.APIHost + "Post/getParticularPost?";
    private String userid;
    private String sourceid;
    private String sourcetype;

    private String post_id = "";
    /**
     * These coordinate defaults apply only until initData overwrites them with the caller's
     * values.
     */
    private String strLatitude = "0.000000";
    private String strLongitude = "0.000000";
    private String targetid;
    /**
     * Kept as text because getMessageData compares it with "1" to choose between the single-post
     * endpoint and the list endpoint.
     */
    private String post_count;

    public interface MessageBoardEventLinstenrt {
        /**
         * iPostType is 0 for post lists from getMessageData and 1 for comment lists from
         * getCommentList; strPostID echoes the post id passed to the request.
         */
        void MsgBoarddata(int iPostType, ArrayList<Map<String,Object>> data, String strPostID) throws JSONException;
    }

    private MessageBoardEventLinstenrt mblistener;

    /**
     * Stores every value used later to build URLs, then fires the first query at the current time;
     * with PostCount 1 the activityId selects one post, otherwise it is only echoed back to the
     * listener.
     */
    public void initData(Activity activity, RequestQueue rq_server, String mihuaid, String activitySource, String activityType, String sLatitude, String sLongitude, String targetId, int PostCount, String activityId) {
        con = activity;
        rq = rq_server;
        userid = mihuaid;
        sourceid = activitySource;
        sourcetype = activityType;
        post_count = String.valueOf(PostCount);
        targetid = targetId;
        post_id = activityId;
        strLatitude = sLatitude;
        strLongitude = sLongitude;

        getMessageData(0, post_count, post_id);
    }

    /**
     * Changes only the filters read by later list queries; nothing is refetched here.
     */
    public void setActivityFilter(String strActSource, String strActType) {
        sourceid = strActSource;
        sourcetype = strActType;
    }

    /**
     * A queryTime of 0 means "now" in whole seconds: for example 1234567890123 ms is divided as a
     * long to 1234567890 before being stored in the double.
     */
    public void getMessageData(double queryTime , final String strPostCount, final String queryPostId) {

        if (queryTime == 0) {
            Calendar calendar = Calendar.getInstance();
            queryTime = (calendar.getTimeInMillis()/1000);

            showLog(String.valueOf(queryTime));
        }
        String szRequest = null;
        // A count of "1" builds the detail URL with only token and post_id; any other count, such
        // as "20", builds the list URL with the filters, count and refer_time, where the cast to
        // long drops any fraction of queryTime.
        if (strPostCount.compareTo("1") == 0)
        {
            szRequest = detailApiUrl + "api_token="+ userid +"&post_id=" + queryPostId;
        }
        else
        {
            szRequest = this.apiUrl + "api_token="+ userid +"&source_from="+ sourceid +"&refer_type=" + sourcetype +"&latitude=" + strLatitude +"&longitude=" + strLongitude +"&target_id="+ targetid +"&count="+ strPostCount +"&refer_time=" + (long) queryTime;
        }

        showLog("szRequest:" + szRequest);
        StringRequest sr = new StringRequest(szRequest,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        JSONObject object = new JSONObject(response);
                        // A missing "data" key throws JSONException, which is caught below, so the
                        // listener is not called for that response.
                        JSONArray AllPostData = object.getJSONArray("data");

                        ArrayList<Map<String,Object>> ay_activityList = new ArrayList();

                        for (int index = 0; index < AllPostData.length(); index++) {
                            JSONObject activity_data = AllPostData.getJSONObject(index);

                            Map<String,Object> postActivityList = new HashMap<String,Object>();
                            postActivityList.put("post_id",activity_data.getString("post_id") );
                            postActivityList.put("user_id", activity_data.getString("user_id")  );
                            postActivityList.put("user_jid",activity_data.getString("user_jid") );
                            // user_name and content arrive URL-encoded and are decoded as UTF-8;
                            // every other field is stored exactly as received.
                            postActivityList.put("user_name",URLDecoder.decode(activity_data.getString("user_name"), "UTF-8")  );
                            postActivityList.put("user_photo", activity_data.getString("user_photo") );
                            postActivityList.put("sex", activity_data.getString("sex") );
                            postActivityList.put("content", URLDecoder.decode(activity_data.getString("content"), "UTF-8") );
                            postActivityList.put("refer_type", activity_data.getString("refer_type") );
                            postActivityList.put("social", activity_data.getString("social") );
                            postActivityList.put("address", activity_data.getString("address") );
                            postActivityList.put("region_id", activity_data.getString("region_id") );
                            postActivityList.put("latitude", activity_data.getString("latitude") );
                            postActivityList.put("longitude", activity_data.getString("longitude") );
                            postActivityList.put("like_count",activity_data.getString("like_count") );
                            postActivityList.put("islike",activity_data.getString("islike") );
                            postActivityList.put("isview", activity_data.getString("isview") );
                            postActivityList.put("comment_count", activity_data.getString("comment_count") );
                            postActivityList.put("view_count", activity_data.getString("view_count") );
                            postActivityList.put("time", activity_data.getString("time") );

                            //[Start]Get Source
                            JSONArray PostSourceData = activity_data.getJSONArray("source");
                            // The post's "source" array is copied into a plain list of strings so
                            // consumers get no JSON types.
                            ArrayList<String> source_List = new ArrayList<String>();
                            for (int iSource = 0; iSource < PostSourceData.length(); iSource++) {
                                source_List.add(PostSourceData.getString(iSource));
                            }
                            postActivityList.put("source", source_List);
                            //[End]Get Source

                            ay_activityList.add(postActivityList);
                        }

                        // Only reached when every post parsed, so the listener gets the complete
                        // list or nothing.
                        mblistener.MsgBoarddata(0, ay_activityList, queryPostId);

                    } catch (JSONException | UnsupportedEncodingException e) {
                        // Any parse or decode failure discards the whole batch, including posts
                        // already converted.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and server errors are only logged; the listener is not notified, so
                    // callers see no reply at all.
                    showLog("~~~~~onErrorResponse~~~~~~" + error.toString());
                }
            });
        rq.add(sr);
    }

    /**
     * Holds a single listener; calling this again replaces the previous one for all later
     * responses.
     */
    public void setEventListener(MessageBoardEventLinstenrt listener) {
        this.mblistener = listener;
    }

    private void showLog(String message) {
        Log.d("msgboarLog", message);
    }

    /**
     * Authenticates with the token passed in rather than the userid stored by initData.
     */
    public void getCommentList(String strToken, final String activityId)
    {
        String szGetCommentUrl = MihuaerConfig.APIHost + "Post/getCommentList?" + "api_token=" + strToken + "&post_id=" + activityId;
        StringRequest sr = new StringRequest(szGetCommentUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject object = new JSONObject(response);
                            JSONArray AllCommentData = object.getJSONArray("data");

                            ArrayList<Map<String,Object>> ay_CommentList = new ArrayList();
                            // The response holds one entry per post, each with its own
                            // comment_list; all comments are flattened into one list, so which
                            // post a comment belonged to is not kept.
                            for (int index = 0; index < AllCommentData.length(); index++) {
                                //一次取出每一篇的留言內容
                                JSONObject post_comment = AllCommentData.getJSONObject(index);
                                JSONArray postCommentList = post_comment.getJSONArray("comment_list");
                                for (int iComment = 0; iComment < postCommentList.length(); iComment++) {
                                    //該篇底下 每一個留言的內容
                                    Map<String,Object> ay_comment = new HashMap<String,Object>();
                                    JSONObject comment_obj = postCommentList.getJSONObject(iComment);
                                    ay_comment.put("comment_id", comment_obj.getString("comment_id"));
                                    ay_comment.put("user_id", comment_obj.getString("user_id"));
                                    ay_comment.put("user_jid", comment_obj.getString("user_jid"));
                                    ay_comment.put("user_name", URLDecoder.decode(comment_obj.getString("user_name"), "UTF-8"));
                                    ay_comment.put("user_photo", comment_obj.getString("user_photo"));
                                    ay_comment.put("sex", comment_obj.getString("sex"));
                                    ay_comment.put("birthday", comment_obj.getString("birthday"));
                                    ay_comment.put("target_id", comment_obj.getString("target_id"));
                                    ay_comment.put("target_jid", comment_obj.getString("target_jid"));
                                    // target_name is stored as received, unlike user_name and
                                    // content, which are URL-decoded.
                                    ay_comment.put("target_name", comment_obj.getString("target_name"));
                                    ay_comment.put("time", comment_obj.getString("time"));
                                    ay_comment.put("content", URLDecoder.decode(comment_obj.getString("content"), "UTF-8"));



                                    //該篇底下 每一個留言Source的內容
                                    JSONArray commentSourceData = comment_obj.getJSONArray("source");
                                    ArrayList<String> source_List = new ArrayList<String>();
                                    for (int iSource = 0; iSource < commentSourceData.length(); iSource++) {
                                        source_List.add(commentSourceData.getString(iSource));
                                    }
                                    ay_comment.put("source", source_List);
                                    ay_CommentList.add(ay_comment);
                                }

                            }
                            // Delivered as type 1 with the requested activityId so the listener
                            // can match the comments to their post.
                            mblistener.MsgBoarddata(1, ay_CommentList, activityId);

                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showLog("~~~~~onErrorResponse~~~~~~" + error.toString());
                }
            });
        rq.add(sr);
    }

    /**
     * Sends the reply as a form POST; the server response body is not parsed.
     */
    public void replyMsg(String strToken, final String szPostID, final String msg )
    {
        String szUrl = MihuaerConfig.APIHost + "Post/publishComment";
        showLog(szPostID + "_reply ->" + msg);
        // A POST, so the fields below are sent as a form body rather than in the URL.
        StringRequest sr = new StringRequest(Request.Method.POST,
            szUrl,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // On success the post is fetched again with count "1", so the listener
                    // receives a type 0 result holding that one refreshed post.
                    getMessageData(0, "1", szPostID);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when building the request body; content is URL-encoded
                // here, matching the URL-decoding applied when comments are read back.
                Map<String, String> msgData = new HashMap<>();
                msgData.put("api_token", strToken);
                msgData.put("post_id", szPostID);
                // The comment reference type is always sent as "1" for replies made here.
                msgData.put("comment_refer_type", "1");
                try {
                    msgData.put("content", URLEncoder.encode(msg, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // reached in practice; if it were, content would simply be omitted from the
                    // body.
                    e.printStackTrace();
                }
                return msgData;
            }
        };
        rq.add(sr);

    }

    /**
     * Uses the userid stored by initData as the token, so initData must have run first; action is
     * sent as its integer text.
     */
    public void setLike(final TextView v, String postid, int action)
    {
        String szUrl = MihuaerConfig.APIHost + "Post/likePost?";
        String szRequest = szUrl + "api_token="+ userid +"&post_id=" + postid + "&action=" + action;

        StringRequest sr = new StringRequest(szRequest,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        JSONObject object = new JSONObject(response);
                        JSONArray PostData = object.getJSONArray("data");

                        // Each returned element overwrites the TextView, so the last element's
                        // like_count wins and an empty array leaves the text unchanged.
                        for (int index = 0; index < PostData.length(); index++) {
                            JSONObject activity_data = PostData.getJSONObject(index);
                            v.setText(activity_data.getString("like_count"));
                        }

                    } catch (JSONException e) {
                        // A malformed response leaves the TextView showing its previous count.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
        });
        // The response is delivered on the queue's callback thread, where the TextView is updated
        // directly.
        rq.add(sr);
    }

}
