/*
 * Holds process-wide static state for messaging: message-type tags, status codes, the current
 * user, the user list, an XMPP connection and the last known coordinates. The enum declares no
 * constants, so it is never instantiated and serves only as a namespace for these statics.
 */
package com.renrono.mihuar.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;

public enum ServiceData {
    ;
    public static final String ServiceName = "com.renrono.mihuar.util.IMService";
    public final static int MapMaxRange = 200;
    public static final String TAG_TEXT = "0";
    public static final String TAG_IMAGE = "1";
    public static final String TAG_SOUND = "2";
    public static final String TAG_VIDEO = "3";
    public static final String TAG_MAP = "4";
    public static final String TAG_MOOD = "5";
    public static final int STATUS_INIT = 0;
    public static final int STATUS_FINISH = 1;
    public static final int STATUS_WAIT = 2;
    public static ArrayList<Map<String, Object>> LastMessageList;
    public static ItemDAO idao;
    public static String UserName = null;
    public static ArrayList<HashMap<String, String>> UserList = null;
    public static XMPPConnection Connection = null;
    public static double lonPoint;
    public static double latPoint;
    /**
     * Throws NullPointerException while Connection is still null, so a connection must be assigned
     * first.
     */
    public static boolean getIsConnection() {
        return Connection.isConnected();
    }
    public static void init() {
    }
}
