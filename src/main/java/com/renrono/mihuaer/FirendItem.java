/*
 * Holds one friend's profile fields and photo, URL-decoding name and sign on entry and fetching
 * the photo asynchronously through the shared Volley ImageLoader, which hands a 300x300 scaled
 * bitmap to a PhotoCallBack. The photo URL is stored with MihuaerConfig.ParseChar appended. As a
 * Parcelable, writeToParcel and CREATOR must keep the same field order, and CREATOR assigns
 * already-decoded or already-suffixed values directly so they are not transformed twice.
 */
package com.renrono.mihuaer;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.renrono.mihuar.util.ImageFactoryCenter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FirendItem implements  Parcelable {

    private String userid;
    private String user_jid;
    private String user_name;
    private String openfireID;
    private String birthday;
    private String sex;
    private String sign;
    private String user_photo;

    private Bitmap user_bitmap;

    public void setOpenfireID(String openfireid) {
        openfireID = openfireid;
    }

    /**
     * Stores the URL-decoded text, so "a%20b" or "a+b" become "a b"; on
     * UnsupportedEncodingException the trace is printed and sign keeps its previous value.
     */
    public void setSign(String sign) {
        try {
            this.sign = URLDecoder.decode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setUserJid(String jid) {
        setUser_jid(jid);
    }

    /**
     * Decodes before storing, e.g. "a%20b" becomes "a b"; unlike setSign, the checked exception
     * reaches the caller.
     */
    public void setUuserName(String name) throws UnsupportedEncodingException {
        setUser_name(URLDecoder.decode(name, "UTF-8"));
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setUserid(String id) {
        userid = id;
    }

    public String getUserid() {
        return userid;
    }

    public String getOpenfireID() {
        return openfireID;
    }

    public String getUser_name() {
        return user_name;
    }

    /**
     * Stores the value as given, with no decoding; CREATOR relies on this because parcelled names
     * are already decoded.
     */
    public void setUser_name(String user_name) throws UnsupportedEncodingException {
        this.user_name = user_name;
    }

    private void showlog(String text) {
        Log.d("firendItem", text);
    }

    /**
     * Does nothing, and fires no callback, while user_photo is null. Otherwise a load error calls
     * BitmapMissing, and a response carrying a bitmap sends a 300x300 scaled copy to
     * BitmapComplete.
     */
    public void getUser_Bitmap(final PhotoCallBack callback) {
        if (user_photo != null) {
            showlog(user_photo);
            ImageLoader Loader = ImageFactoryCenter.getInstance().getImageLoader();
            Loader.get(user_photo, new ImageLoader.ImageListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    showlog("onErrorResponse");
                    callback.BitmapMissing();
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap b = response.getBitmap();
                    // Volley can first call onResponse with no bitmap while the download is
                    // pending, so that call is skipped and completion waits for the later one.
                    if (b != null) {
                        Bitmap scaleBitmap = ImageFactoryCenter.createScaleBitmapNoRecyle(b, 300, 300);
                        callback.BitmapComplete(scaleBitmap);
                    }
                }

            });
        }
    }

    public interface PhotoCallBack {
        void BitmapComplete(Bitmap bitmap);

        void BitmapMissing();

    }

    /**
     * A URL u is stored and later requested as u + "?type=s"; getUser_photoURL returns this
     * suffixed form.
     */
    public void setUser_photoUrl(String url) {
        this.user_photo = url + MihuaerConfig.ParseChar;
    }

    /**
     * Sets the bitmap that getUser_photo returns; the URL is kept separately in user_photo.
     */
    public void setUser_photo(Bitmap user_bitmap) {
        this.user_bitmap = user_bitmap;
    }

    public Bitmap getUser_photo() {
        return this.user_bitmap;
    }

    public String getUser_photoURL() {
        return this.user_photo;
    }

    public String getSex() {
        return this.sex;
    }

    public String getSign() {
        return this.sign;
    }

    public String getUser_jid() {
        return user_jid;
    }

    public void setUser_jid(String user_jid) {
        this.user_jid = user_jid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes eight strings and then the bitmap; createFromParcel reads them in exactly this order,
     * so reordering either side assigns values to the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(userid);
        parcel.writeString(user_jid);
        parcel.writeString(user_name);
        parcel.writeString(sex);
        parcel.writeString(birthday);
        parcel.writeString(sign);
        parcel.writeString(openfireID);
        parcel.writeString(user_photo);
        parcel.writeParcelable(user_bitmap, 0);
    }

    public static final Parcelable.Creator<FirendItem> CREATOR = new Creator<FirendItem>() {

        @Override
        public FirendItem createFromParcel(Parcel source) {
            FirendItem f = new FirendItem();
            f.setUserid(source.readString());
            f.setUserJid(source.readString());
            try {
                f.setUser_name(source.readString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            f.setSex(source.readString());
            f.setBirthday(source.readString());
            // the parcelled sign is already decoded
            f.sign = source.readString();
            f.setOpenfireID(source.readString());
            // the parcelled URL already carries the size suffix
            f.user_photo = source.readString();
            // Bitmap is itself Parcelable and is read with its own class loader; a null written
            // here comes back as null.
            f.setUser_photo((Bitmap) source.readParcelable(Bitmap.class.getClassLoader()));
            return f;
        }

        @Override
        public FirendItem[] newArray(int i) {
            return new FirendItem[i];
        }

    };
}
