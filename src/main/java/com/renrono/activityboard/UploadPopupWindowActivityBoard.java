/*
 * Builds a bottom popup that lets the user share a post to WeChat friends, the WeChat timeline,
 * Weibo or QQ Zone, or report the post with a typed reason. The constructor inflates the choice
 * view and turns all but the last adapter entry into the files list. It also wires the four share
 * buttons to onClick and gives the report and cancel labels their own listeners. onClick checks
 * the matching login state on the main fragment and either starts a login activity or calls one
 * share method. Each share method chooses image sharing or link-and-text sharing by whether files
 * is empty. Report goes from an input dialog into a Volley POST on the queue created by the
 * constructor.
 */
package com.renrono.activityboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.renrono.mihuaer.MihuaerConfig;
import com.renrono.mihuaer.MihuaerMainFragment;
import com.renrono.mihuaer.PersonalItem;
import com.renrono.mihuaer.R;
import com.renrono.mihuaer.dating.DatingDetailActivity;
import com.renrono.mihuaer.login.ActivityQQLogin;
import com.renrono.mihuaer.login.ActivityWBLogin;
import com.renrono.mihuaer.wxapi.WXEntryActivity;
import com.renrono.mihuar.util.ImageFactoryCenter;
import com.renrono.mihuar.util.TextLengthWatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the four share rows, so onClick below dispatches on the view
 * id.
 */
public class UploadPopupWindowActivityBoard extends PopupWindow implements OnClickListener {

    /**
     * Host activity used for resources, preferences, dialogs, toasts and every intent or SDK call;
     * the popup never outlives its use here.
     */
    private Activity activity;
    private View mChoiceView;

    private LinearLayout shareFriendView, shareWeChatView, shareWeiboView, shareQQSpaceView;
    private TextView btn_txtCancel, btn_txtReport;

    private Typeface fontface;
    public MihuaerMainFragment mainFragment;


    public static int RESULT_LOAD_IMG = 1;
    public static int RESULT_LOAD_TEXT = 66;
    public static int RESULT_LOAD_JOKE = 67;


    private RequestQueue rq_server;


    /**
     * Report endpoint, built once from the configured API host when the popup is created.
     */
    private String szRequestUrl = MihuaerConfig.APIHost + "Post/reportPost";

    /**
     * Filled only by the constructor; its emptiness decides between image sharing and link sharing
     * in every share path.
     */
    public ArrayList<File> files = new ArrayList<File>();

    private String szShowID;
    /**
     * Kept so shares can read the first image path through getItem(0); when files is non-empty
     * this adapter is non-null and item 0 is the first file.
     */
    private ImageAdapter postImageAda = null;

    /**
     * Selects the dating texts instead of the general share texts in every title, description and
     * status.
     */
    private boolean shareType = false;
    //people
    private PersonalItem personaldata = MihuaerConfig.getPersonalData();


    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    // IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI api;


    @SuppressWarnings("deprecation")
    public UploadPopupWindowActivityBoard(final Activity context, OnClickListener itemsOnClick,String show_id, ImageAdapter imgada) {

        super(context);

        activity = context;

        // Uses equals on the class, so only exactly DatingDetailActivity sets true; a subclass of
        // it would get the general texts.
        if (context.getClass().equals(DatingDetailActivity.class)) shareType = true;
        else shareType = false;

        // One request queue per popup; sendReport adds its POST here.
        rq_server = Volley.newRequestQueue(activity);
        fontface = Typeface.createFromAsset(context.getAssets(), "fonts/FZHTJW.TTF");

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // 引入窗口配置文件
        mChoiceView = inflater.inflate(R.layout.create_activityboard_choice_view,
                null);

        // 分享按鈕
        shareFriendView = (LinearLayout) mChoiceView.findViewById(R.id.share_friend);
        shareWeChatView = (LinearLayout) mChoiceView.findViewById(R.id.share_wechat);
        shareWeiboView = (LinearLayout) mChoiceView.findViewById(R.id.share_weibo);
        shareQQSpaceView = (LinearLayout) mChoiceView.findViewById(R.id.share_qqspace);

        shareFriendView.setOnClickListener(this);
        shareWeChatView.setOnClickListener(this);
        shareWeiboView.setOnClickListener(this);
        shareQQSpaceView.setOnClickListener(this);

        btn_txtReport = (TextView) mChoiceView.findViewById(R.id.txtActivityReport);
        btn_txtReport.setTypeface(fontface);
        szShowID = show_id;
        if (imgada != null) {
            postImageAda = imgada;
            // the last adapter item is not an image file
            for (int i = 0; i < imgada.getCount() - 1; i++) {
                // With an adapter count of 3, items 0 and 1 become files and item 2 is skipped; a
                // count of 0 or 1 leaves files empty, so sharing falls back to the launcher icon
                // or text only.
                File file = new File(imgada.getItem(i));

                files.add(file);
            }
        }
        // Singleton consulted by onClick for the WeChat, Weibo and QQ login states.
        mainFragment = MihuaerMainFragment.getInstance();
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        // 将应用的appId注册到微信
        api.registerApp(APP_ID);


        // This listener touches btn_txtCancel, which is assigned further down; it works because a
        // click can only arrive after the constructor has finished.
        btn_txtReport.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                btn_txtReport.setSelected(true);
                btn_txtCancel.setSelected(false);

                // popup dialog to fill the reason
                showReportEditDialog();

                // The dialog is its own window on the activity, so dismissing the popup right
                // after showing it leaves the dialog open.
                dismiss();
            }
        });


        //取消按鈕
        btn_txtCancel = (TextView) mChoiceView.findViewById(R.id.txtActivityCancel);
        btn_txtCancel.setTypeface(fontface);
        btn_txtCancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // 销毁弹出框

                btn_txtCancel.setSelected(true);
                btn_txtReport.setSelected(false);
                dismiss();
            }
        });

        // Report starts as the selected label; the two label listeners then keep exactly one of
        // them selected.
        btn_txtReport.setSelected(true);


        // 设置弹出窗体的View
        this.setContentView(mChoiceView);
        // 设置弹出窗体的宽
        this.setWidth(LayoutParams.FILL_PARENT);
        // 设置弹出窗体的高
        this.setHeight(LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimBottom);
        // 实例化一个ColorDrawable颜色为半透明
        ColorDrawable dw = new ColorDrawable(0xA0000000);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // mChoiceView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mChoiceView.setOnTouchListener(new OnTouchListener() {

            // y is relative to mChoiceView, so a release above the report label's top, for example
            // y 40 with top 120, lands in the dimmed area and closes the popup.
            public boolean onTouch(View v, MotionEvent event) {

                int height = mChoiceView.findViewById(R.id.txtActivityReport).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                // Returning true consumes every touch on the view, including ones below the label
                // that do not dismiss.
                return true;
            }
        });

    }

    private void showlog(String logstring) {
        Log.d("msgobardupload", logstring);
    }


    private void showReportEditDialog() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.dialog_personal_text_input, null, false);
        final EditText et_input = (EditText) view.findViewById(R.id.et_input);

        // The watcher receives 300 as its length setting and stays attached for the dialog's
        // lifetime.
        et_input.addTextChangedListener(new TextLengthWatcher(300));

        new AlertDialog.Builder(activity)
                .setView(view)
                .setTitle(R.string.activity_report)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Text is read only when OK is pressed, and an empty field is still sent;
                        // Cancel sends nothing.
                        String strReport = et_input.getText().toString();
                        sendReport(strReport);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //pass
                    }
                })
                .show();


    }

    /**
     * Queues a POST to the report endpoint; the parameters are built lazily by Volley through
     * getParams when the request is sent.
     */
    private void sendReport(final String strReportContent) {

        StringRequest sr = new StringRequest(Request.Method.POST,
                szRequestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // The token is read from the "pref_name" preferences at send time, so a login
                // saved after the popup opened is still used; a missing token is sent as an empty
                // string.
                String strToken = activity.getSharedPreferences("pref_name", Context.MODE_PRIVATE).getString("api_token", "");

                params.put("api_token", strToken);

                // Identifies the reported post with the id passed to the constructor.
                params.put("post_id", szShowID);
                params.put("content", strReportContent);
                showlog("post_id:" + szShowID);
                showlog("Report Text->" + strReportContent);

                return params;
            }

        };
    // add the request object to the queue to be executed
        rq_server.add(sr);
    }

    /**
     * Shares a web link card, with title, description and thumbnail, to the WeChat timeline when
     * the flag is true, otherwise to a chat.
     */
    public void shareToWechat(boolean bTimelineCb){
        showlog("-----發佈到微信---"+bTimelineCb);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = MihuaerConfig.ShareLink;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = activity.getString( shareType ? R.string.share_dating : R.string.share_title, personaldata.getUser_name());
        msg.description = activity.getString( shareType ? R.string.share_dating_content : R.string.share_content, personaldata.getUser_name(),MihuaerConfig.ShareLink) ;
        Bitmap thumb;
        // With no files the launcher icon is the thumbnail, otherwise a scaled bitmap of the first
        // image path.
        if (files.size() == 0)
            thumb = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
        else
            thumb =  ImageFactoryCenter.getScaleBitmapFromPath(postImageAda.getItem(0));

        msg.setThumbImage(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds gives each request its own transaction string.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = bTimelineCb? SendMessageToWX.Req.WXSceneTimeline:SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);

    }

    //多張圖分享到朋友圈

    public void shareToWechat2() {
        showlog("-----發佈到朋友圈---");
        // Targets the timeline share screen of the WeChat package directly, so isInstalled can
        // check that this exact activity resolves before the intent is started.
        final String curPackageName = "com.tencent.mm";
        final String curActivityName = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
        if (isInstalled(activity,curPackageName, curActivityName)) {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName(curPackageName, curActivityName);
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");

            // The title text travels in the "Kdescription" extra alongside the image list.
            intent.putExtra("Kdescription",activity.getString( shareType ? R.string.share_dating : R.string.share_title, personaldata.getUser_name()));
            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            for (File f : files) {
                imageUris.add(Uri.fromFile(f));
            }
            // The stream extra is added only for a non-empty list; onClick calls this method only
            // when files is non-empty.
            if (imageUris.size() > 0)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        imageUris);
            activity.startActivity(intent);
        }else{
            Toast.makeText(activity, "您还没有安装微信！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares to QQ Zone through the Tencent SDK, passing local absolute paths rather than URIs as
     * the image list.
     */
    public void shareToQQSpace() {
        showlog("-----發佈到QQ space---");

        ArrayList<String> imageUris = new ArrayList<String>();
        for (File f : files) {
            imageUris.add(f.getAbsolutePath());
        }

        Log.e("popup-shareToQQSpace", imageUris.toString());

        Tencent mTencent  = Tencent.createInstance("YOUR_QQ_APP_ID", activity);

        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        // Title and summary use the same string resources and user name as the WeChat texts, so
        // all channels show matching wording.
        params.putString("title", activity.getString( shareType ? R.string.share_dating : R.string.share_title, personaldata.getUser_name()));
        params.putString("summary",  activity.getString( shareType ? R.string.share_dating_content : R.string.share_content, personaldata.getUser_name(),MihuaerConfig.ShareLink) );
        params.putString("targetUrl", MihuaerConfig.ShareLink);

        params.putStringArrayList("imageUrl", imageUris);
        params.putInt("cflag", 1);

        // BaseUiListener reports the outcome with toasts; success does nothing visible.
        mTencent.shareToQzone(activity, params, new BaseUiListener());

    }

    /**
     * Uses the Tencent Weibo app when its intent activity resolves, otherwise posts through the
     * Sina Weibo HTTP API with the stored token.
     */
    public void ShareToWeibo() {
        showlog("-----發佈到微博---");

        final String curWeiboPackageName = "com.tencent.WBlog";
        final String curWeiboActivityName = "com.tencent.WBlog.intentproxy.TencentWeiboIntent";

        if (isInstalled(activity,curWeiboPackageName, curWeiboActivityName)) {
            Intent intent = new Intent();
            ComponentName comp = new ComponentName(curWeiboPackageName, curWeiboActivityName);
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT,  activity.getString( shareType ? R.string.share_dating_content : R.string.share_content, personaldata.getUser_name(),MihuaerConfig.ShareLink));
            intent.setType("image/*");


            ArrayList<Uri> imageUris = new ArrayList<Uri>();
            for (File f : files) {
                imageUris.add(Uri.fromFile(f));
            }
            if (imageUris.size() > 0) {
                // ACTION_SEND carries only one stream, so just the first image is attached even
                // when several files exist.
                intent.putExtra(Intent.EXTRA_STREAM,
                        imageUris.get(0));
            }
            activity.startActivity(intent);
        } else {
            // The token comes from the same preferences file as the report token; when it is
            // absent an empty string is sent.
            String mAccessToken = activity.getSharedPreferences("pref_name", Context.MODE_PRIVATE).getString("weibo_token", "");
            final WeiboParameters params = new WeiboParameters(activity.getString( shareType ? R.string.share_dating : R.string.share_title, personaldata.getUser_name()) );
            params.put("source", "YOUR_WEIBO_APP_KEY");
            params.put("access_token", mAccessToken);
            params.put("status",  activity.getString( shareType ? R.string.share_dating_content : R.string.share_content, personaldata.getUser_name(),MihuaerConfig.ShareLink) );
            params.put("visible", "0");
            params.put("redirect_uri", MihuaerConfig.ShareLink);
            final Bitmap thumb;
            // No files means no bitmap and no "pic" parameter, which in turn selects the endpoint
            // below.
            thumb = files.size() == 0 ? null : ImageFactoryCenter.getScaleBitmapFromPath(postImageAda.getItem(0));
            if (thumb != null) {
                params.put("pic", thumb);
            }
            final AsyncWeiboRunner asyncWeiboRunner = new AsyncWeiboRunner(activity);
            // upload.json needs the picture: a status without one goes to update.json
            final String url = thumb != null ? "https://api.weibo.com/2/statuses/upload.json" : "https://api.weibo.com/2/statuses/update.json";
            asyncWeiboRunner.requestAsync(url, params, "POST", new RequestListener() {
                @Override
                public void onComplete(String s) {
                    Toast.makeText(activity, "新浪微博分享成功", Toast.LENGTH_SHORT).show();
                    // The bitmap is freed only after the upload completes, because the request
                    // needs it while it runs.
                    if (thumb != null && !thumb.isRecycled()) {
                        thumb.recycle();
                    }
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    Toast.makeText(activity, "新浪微博分享失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Builds an explicit intent for the given package and class and counts the activities that
     * resolve; any match means that exact screen exists.
     */
    public static boolean isInstalled(Context context, String packageName, String activityName) {
        Intent intent = new Intent();
        intent.setClassName(packageName, activityName);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    @Override
    public void onClick(View v) {
        // Each share button first checks its login state; when not logged in, it starts the login
        // activity for a result with code 41, 42 or 43 and shares nothing on this tap, so the user
        // must tap again after logging in.
        switch (v.getId()) {

            case R.id.share_friend:
                if (!mainFragment.isWeChatAuthorized()) {
                    Intent intent = new Intent(activity, WXEntryActivity.class);
                    intent.putExtra("authorize", true);
                    activity.startActivityForResult(intent, 41);
                    activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

                } else {

                    // With no images the timeline gets a link card through the SDK; with images it
                    // gets the multi-image intent.
                    if (files.size() == 0) {
                        shareToWechat(true);  //朋友圈
                    } else {
                        shareToWechat2(); //朋友圈
                    }
                }
                break;
            case R.id.share_wechat:

            if (!mainFragment.isWeChatAuthorized()) {
                Intent intent = new Intent(activity, WXEntryActivity.class);
                intent.putExtra("authorize", true);
                activity.startActivityForResult(intent, 41);
                activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

            } else {
                // Chat sharing always uses the link card, even when images exist.
                shareToWechat(false); //微信好友
            }
            break;
            case R.id.share_weibo:
                // Weibo login is checked here even though ShareToWeibo can still go through the
                // Tencent Weibo app.
                if (!mainFragment.isWeiBoAuthorized()) {
                Intent intent = new Intent(activity, ActivityWBLogin.class);
                activity.startActivityForResult(intent, 43);
                activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            } else {
                ShareToWeibo();
            }
            break;
            case R.id.share_qqspace:
                if (!mainFragment.isQQAuthorized()) {
                    Intent intent = new Intent(activity, ActivityQQLogin.class);
                    activity.startActivityForResult(intent, 42);
                    activity.overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
                } else {
                    shareToQQSpace();
                }
                break;
            default:
                break;
        }


    }


    /**
     * Receives the QQ Zone share result; the host activity supplies the context for each toast.
     */
    private class BaseUiListener implements IUiListener {

        public void onComplete(Object response) {
            // The response is assumed to be a JSONObject; doComplete currently ignores it.
            doComplete((JSONObject)response);
        }

        protected void doComplete(JSONObject values) {

        }

        public void onError(UiError e) {
            // A null errorDetail is treated as QQ Zone not being installed; any other detail is
            // shown after the failure text.
            if (e.errorDetail == null) {
                Toast.makeText(activity, "您还没有安装QQ空间！", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, "QQ空間分享失敗:" + e.errorDetail,Toast.LENGTH_LONG).show();
            }
        }

        public void onCancel() {
            Toast.makeText(activity, "取消分享", Toast.LENGTH_LONG).show();
        }
    }

}
