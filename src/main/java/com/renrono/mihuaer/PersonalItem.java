/*
 * Holds one user's profile fields plus a photo bitmap, and passes them between Android components
 * as a Parcelable. writeToParcel and CREATOR must keep the same field order: userid, jid, name,
 * sex, birthday, sign, openfireID, then the bitmap. setUuserName and setSign URL-decode UTF-8 text
 * received from the server. getUser_Bitmap loads a photo through the shared image loader and hands
 * back a 300x300 scaled copy through PhotoCallBack_p.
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

public class PersonalItem implements Parcelable  {
    
	private String user_name;
    private String userid;
    private String user_photo;
    private String user_jid;

    private String sex;
    private String birthday;
    private String sign;
    private String openfireID;
    /**
     * Kept apart from user_photo, which is a URL string: setUser_photo and getUser_photo use this
     * bitmap, while getUserPhotoURL returns the string.
     */
    private Bitmap user_bitmap;
    
    public static final Parcelable.Creator<PersonalItem> CREATOR = new Parcelable.Creator<PersonalItem>() {
    	 
        @Override
        public PersonalItem createFromParcel(Parcel source) {
            PersonalItem f = new PersonalItem();
            f.setUserid(source.readString());
            f.setUserJid(source.readString());
            try {
				// setUser_name stores the already-decoded name as it is; the catch only satisfies
				// its declared exception.
				f.setUser_name(source.readString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            f.setSex(source.readString());
            f.setBirthday(source.readString());
            // The parcelled sign is already decoded, so it is not passed through setSign.
            f.sign = source.readString();
            f.setOpenfireID(source.readString());
            // The bitmap is read last, matching writeToParcel; it may be null.
            f.setUser_photo((Bitmap) source.readParcelable(Bitmap.class.getClassLoader()));
     
            return f;
        }
     
        @Override
        public PersonalItem[] newArray(int size) {
            return new PersonalItem[size];
        }
    };

	public void setOpenfireID(String openfireid) {
		this.openfireID = openfireid;
	}

	/**
	 * Decodes UTF-8 URL encoding, so "hi%20there" or "hi+there" becomes "hi there". If decoding
	 * throws an UnsupportedEncodingException, sign keeps its previous value. A null argument
	 * throws.
	 */
	public void setSign(String sign) {
		try {
			this.sign = java.net.URLDecoder.decode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void setUserJid(String jid) {
		setUser_jid(jid);
	}

	/**
	 * Takes the name as the server sends it, URL-encoded, and keeps it decoded.
	 */
	public void setUuserName(String name) throws UnsupportedEncodingException {
		setUser_name(java.net.URLDecoder.decode(name,"UTF-8"));
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setUserid(String id) {
		this.userid = id;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
    
    public String getBirthday(){
    	return birthday;
    }
    public String getUserid(){
    	return userid;
    }
	public String getUserPhotoURL() {
		return user_photo;
	}

	public String getOpenfireID() {
		return openfireID;
	}
	
	public String getUser_name() {
		return user_name;
	}
	
	public void setUser_name(String user_name) throws UnsupportedEncodingException {
		this.user_name = user_name;
	}

    private void showlog(String string) {
    	Log.d("firendItem", string);
    }
    

	/**
	 * BitmapComplete receives the scaled bitmap and BitmapMissing signals a load error. A response
	 * without a bitmap, which Volley's ImageLoader delivers immediately for an image not yet
	 * cached, calls neither; the later response with the bitmap does.
	 */
	public interface PhotoCallBack_p{
		public void BitmapComplete(Bitmap b);
		public void BitmapMissing();
	}

	public void getUser_Bitmap(String url,PhotoCallBack_p callback){
		
		// Only the stored URL gets the suffix, so "a.jpg" is saved as "a.jpg?type=s", while the
		// request below uses the plain url.
		user_photo = url+"?type=s";
		ImageLoader Loader = ImageFactoryCenter.getInstance().getImageLoader();		
				
		Loader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
					showlog("onErrorResponse");
						callback.BitmapMissing();
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Bitmap b = response.getBitmap();
						if (b != null) {
							showlog("onResponse");
							// Scaled to 300x300, and the loader's original bitmap is passed in
							// unchanged.
							Bitmap scaleBitmap = ImageFactoryCenter.createScaleBitmapNoRecyle(b, 300, 300);
							callback.BitmapComplete(scaleBitmap);
                        }
                }
         });
	}
	
    public void setUser_photo(Bitmap user_bitmap) {
        this.user_bitmap = user_bitmap;
    }

    public Bitmap getUser_photo() {
        return user_bitmap;
    }

	public String getSex() {
		return sex;
	}

	public String getSign() {
		return sign;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	public String getUser_jid() {
		return user_jid;
	}

	public void setUser_jid(String user_jid) {
		this.user_jid = user_jid;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(this.userid);
		parcel.writeString(this.user_jid);
		parcel.writeString(this.user_name);
		parcel.writeString(this.sex);
		parcel.writeString(this.birthday);
		parcel.writeString(this.sign);
		parcel.writeString(this.openfireID);
		// A null bitmap is written as null, and readParcelable returns null for it.
		parcel.writeParcelable(user_bitmap, 0);
		
	}
}
