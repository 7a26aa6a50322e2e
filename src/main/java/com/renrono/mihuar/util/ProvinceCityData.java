/*
 * Reads the provinces.json.json asset on a background thread, splits its "provinces" array into
 * top-level provinces and per-province city lists, and posts back to the main thread so a
 * registered listener learns when the arrays are ready. getInstance hands out one shared instance.
 * Callers need setContext before doJob, because the worker opens the asset through that context.
 * They also need setLongProcessEventHandler before loading finishes, because the handler calls the
 * listener. Once loaded, the helpers turn the AreaInfo arrays into string arrays for the wheels or
 * map an area id back to its name.
 */
package com.renrono.mihuar.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the province and city lists from the assets and keeps them for the area wheels.
 */
public class ProvinceCityData implements Serializable {

    public static final String TAG = "ProvinceCityData";
    private static final long serialVersionUID = -7060210544600464481L;
    /**
     * Created on the first getInstance call and null until then.
     */
    private static ProvinceCityData uniqueInstance = null;
    /**
     * Set by setContext; the worker thread opens the asset through it, so it must be set before
     * doJob runs.
     */
    private Context context;
    /**
     * Cities of each province, indexed like arrProvinces.
     */
    public AreaInfo[][] cities;
    /**
     * Top-level provinces, the entries whose parent_id is "0".
     */
    public AreaInfo[] arrProvinces;
    public WheelView province;
    public WheelView city;
    // Custom Asynchronous Event Listener
    private LongProcessEventListener lpel;
    public enum ApiResult {
        OK, Fail
    }

    public Handler mHandler;
    /**
     * @name setLongProcessEventHandler
     * @param ctx : a handler when you call this class should implement LongProcessEventListener on the caller, to receive callbacks call
     *            complete the incident
     */
    public void setLongProcessEventHandler(Context ctx) {
        // The cast requires the given context to implement LongProcessEventListener; any other
        // context throws ClassCastException here.
        this.lpel = (LongProcessEventListener) ctx;
    }
    /**
     * @name doJob
     * @description loads the area data on a background thread and notifies the listener when done
     */
    public void doJob() {
        // Each call starts a new thread that rebuilds both arrays from the asset and announces the
        // result through myHandler.
        new Thread(new myThread(this)).start();
    }
    /**
     * Message code that myHandler matches to fire onCompleted.
     */
    protected static final int GUIUPDATEIDENTIFIER = 0x101;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates this object; messages with any other what value are ignored.
     */
    public Handler myHandler = new Handler() {
        // Main thread: processing logic after receipt of a message
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GUIUPDATEIDENTIFIER:
                    // lpel stays null until setLongProcessEventHandler has been called, so that
                    // call must come first.
                    lpel.onCompleted();
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Worker started by doJob; it writes the outer instance's cities and arrProvinces directly,
     * then copies them onto ctx before signalling completion.
     */
    public class myThread implements Runnable {
        List<AreaInfo> AreaInfoList;
        ProvinceCityData ctx;
        String parent_id;
        public myThread(ProvinceCityData ctx) {
            this.ctx = ctx;
        }
        public void run() {
            try {
                // The asset must hold a "provinces" array whose entries carry area_id, parent_id
                // and area_name as strings.
                String jsonLocation = AssetJSONFile("provinces.json.json", context);
                JSONObject jsonobject = new JSONObject(jsonLocation);
                JSONArray jarray = jsonobject.getJSONArray("provinces");
                // The first pass only counts entries with parent_id "0", so both outer arrays can
                // be sized exactly before they are filled.
                int provincesArraySize = 0;
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jb = (JSONObject) jarray.get(i);
                    String parent_id = jb.getString("parent_id");
                    if (parent_id.equals("0")) {
                        provincesArraySize++;
                    }
                }
                // Each inner city array is sized later, per province.
                cities = new AreaInfo[provincesArraySize][];
                arrProvinces = new AreaInfo[provincesArraySize];
                int parrayIdx = 0;
                // The second pass fills arrProvinces in asset order, so index p in arrProvinces
                // pairs with index p in cities.
                for (int i = 0; i < jarray.length(); i++) {
                    JSONObject jb = (JSONObject) jarray.get(i);
                    String area_id = jb.getString("area_id");
                    String parent_id = jb.getString("parent_id");
                    String area_name = jb.getString("area_name");
                    if (parent_id.equals("0")) {
                        AreaInfo newItem = new AreaInfo(area_id, parent_id, area_name);
                        arrProvinces[parrayIdx] = newItem;
                        parrayIdx++;
                    }
                }
                // Some provinces also collect the entries parented by their city-level id
                for (int p = 0; p < arrProvinces.length; p++) {
                    // Count pass for province p. An entry counts when its parent_id equals the
                    // province id. For province ids 110000, 120000, 310000 and 500000 it also
                    // counts when its parent_id is one of the listed city-level ids. For example,
                    // for 500000 the entries parented by 500000, 500100 and 500200 all go into one
                    // list.
                    int citiesArraySize = 0;
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jb = (JSONObject) jarray.get(i);
                        String parent_id = jb.getString("parent_id");
                        if (arrProvinces[p].area_id.equals(parent_id)) {
                            citiesArraySize++;
                        } else if (arrProvinces[p].area_id.equals("110000") && parent_id.equals("110100")) {
                            citiesArraySize++;
                        } else if (arrProvinces[p].area_id.equals("120000") && parent_id.equals("120100")) {
                            citiesArraySize++;
                        } else if (arrProvinces[p].area_id.equals("310000") && parent_id.equals("310100")) {
                            citiesArraySize++;
                        } else if (arrProvinces[p].area_id.equals("500000") && (parent_id.equals("500100") || parent_id.equals("500200"))) {
                            citiesArraySize++;
                        }
                    }
                    // The fill loop below must test exactly the same conditions as the count loop;
                    // any mismatch would leave null slots or overrun the array.
                    cities[p] = new AreaInfo[citiesArraySize];
                    int carrayIdx = 0;
                    // Matching entries are appended in asset order.
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject jb = (JSONObject) jarray.get(i);
                        String area_id = jb.getString("area_id");
                        String parent_id = jb.getString("parent_id");
                        String area_name = jb.getString("area_name");
                        if (parent_id.equals(arrProvinces[p].area_id)) {
                            AreaInfo newItem = new AreaInfo(area_id, parent_id, area_name);
                            cities[p][carrayIdx] = newItem;
                            carrayIdx++;
                        } else if (arrProvinces[p].area_id.equals("110000") && (parent_id.equals("110100"))) {
                            AreaInfo newItem = new AreaInfo(area_id, parent_id, area_name);
                            cities[p][carrayIdx] = newItem;
                            carrayIdx++;
                        } else if (arrProvinces[p].area_id.equals("120000") && (parent_id.equals("120100"))) {
                            AreaInfo newItem = new AreaInfo(area_id, parent_id, area_name);
                            cities[p][carrayIdx] = newItem;
                            carrayIdx++;
                        } else if (arrProvinces[p].area_id.equals("310000") && (parent_id.equals("310100"))) {
                            AreaInfo newItem = new AreaInfo(area_id, parent_id, area_name);
                            cities[p][carrayIdx] = newItem;
                            carrayIdx++;
                        } else if (arrProvinces[p].area_id.equals("500000") && (parent_id.equals("500100") || parent_id.equals("500200"))) {
                            AreaInfo newItem = new AreaInfo(area_id, parent_id, area_name);
                            cities[p][carrayIdx] = newItem;
                            carrayIdx++;
                        }
                    }
                }
            } catch (Exception e) {
                // A read or parse error is only printed and execution continues. The arrays may
                // then be null or partly filled when onCompleted fires.
                System.out.println("~~~~~~~~~~~~Error: " + e.getMessage());
            }
            // When the thread is started by doJob, ctx is this same outer instance, so these lines
            // store the arrays it already holds.
            ctx.cities = cities;
            ctx.arrProvinces = arrProvinces;
            // Send a message to the main thread .
            Message message = new Message();
            message.what = GUIUPDATEIDENTIFIER;
            ctx.myHandler.sendMessage(message);
        }
    }
    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static ProvinceCityData getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new ProvinceCityData();
        }
        return uniqueInstance;
    }
    /**
     * Returns the shared instance without creating it, so the result is null until getInstance has
     * run.
     */
    public static ProvinceCityData getContext() {
        return uniqueInstance;
    }
    /**
     * @name setContext
     * @description PS : call this function before acquiring area data
     */
    public void setContext(Context context) {
        this.context = context;
    }
    /**
     * Linear search by area_id. When nothing matches it returns 0, so an unknown id selects the
     * first entry rather than signalling that the id is absent.
     */
    public int findProvinceIndex(AreaInfo[] areas, String areaId) {
        for (int i = 0; i < areas.length; i++)
            if (areas[i].area_id.equals(areaId)) {
                return i;
            }
        return 0;
    }
    /**
     * @name cat2DAreaInfoArray
     * @description change from object array to string array, convenient for using within the wheel, wheelview name can only be a string type
     */
    public String[][] cat2DAreaInfoArray(AreaInfo[][] cities) {
        // Keeps the same jagged shape, so array[p][c] is the name of cities[p][c].
        String[][] array = new String[cities.length][];
        for (int i = 0; i < cities.length; i++) {
            array[i] = new String[cities[i].length];
            for (int j = 0; j < cities[i].length; j++) {
                array[i][j] = cities[i][j].area_name;
            }
        }
        return array;
    }
    public String[] catAreaInfoArray(AreaInfo[] provinces) {
        // Names stay in the same order as provinces, so a wheel index maps straight back to its
        // AreaInfo.
        String[] array = new String[provinces.length];
        for (int i = 0; i < provinces.length; i++) {
            array[i] = provinces[i].area_name;
        }
        return array;
    }
    public String findProvinceName(String province) {
        // Returns an empty string when no province has the given id.
        String rtnStr = "";
        for (int i = 0; i < arrProvinces.length; i++) {
            if (province.equals(arrProvinces[i].area_id)) {
                rtnStr = arrProvinces[i].area_name;
                break;
            }
        }
        return rtnStr;
    }

    public String findCityName(String city) {
        // Scans the cities of every province and returns an empty string when none matches.
        String rtnStr = "";
        for (int i = 0; i < cities.length; i++) {
            for (int j = 0; j < cities[i].length; j++) {
                if (city.equals(cities[i][j].area_id)) {
                    rtnStr = cities[i][j].area_name;
                    break;
                }
            }
        }
        return rtnStr;
    }
    /**
     * Opens the named asset, reads it into a buffer sized by available(), and decodes the bytes
     * with the platform default charset.
     */
    public static String AssetJSONFile(String filename, Context context) throws IOException {
        AssetManager manager = context.getAssets();
        InputStream file = manager.open(filename);
        byte[] formArray = new byte[file.available()];
        file.read(formArray);
        file.close();
        return new String(formArray);
    }
    // Asynchronous callback fired when the area data has been loaded
    public interface LongProcessEventListener {
        void onCompleted();
    }
}
