package com.renrono.mihuaer.login;

import android.support.v4.app.Fragment;

/**
 * Callbacks provided by the hosting login activity
 */
public interface InterfaceMain {

    public void showFullFragment(Fragment fragment, String tag);
    public void hideActionBar();
    public void showActionBar();

    //call by setPassword fragment to hash the password string
    public String getPasswordHash(String inputString);
    public String getToken();

    public boolean isWeiBoAuthorized();
    public boolean isQQAuthorized();
    public boolean isWeChatAuthorized();

    public void uploadContacts();
    public void uploadThirdPartyProfiles();
    public void getRegionList();
}
