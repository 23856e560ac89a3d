/*
 * Exposes native helpers to the web layer by matching the action string passed to execute: a
 * hostname lookup, webview history, cache and URL control, media stream volume as a percentage,
 * and string values kept in the private "user_default" preferences file. Only the lookup is
 * asynchronous; it resolves on a new thread and answers the callback from the UI thread, while
 * every other action answers before execute returns. setUserDefault and getUserDefault open the
 * same preferences file, so each read sees earlier writes. An unmatched action makes execute
 * return false, which Cordova treats as an unknown action.
 */
package com.brivilio.airoom.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for DNS lookup, webview control, media volume and
 * simple key/value user defaults.
 */
public class Platform extends CordovaPlugin {

    private static final String TAG = "Platform";

    public Platform() {
    }


    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "execute action: " + action + "-" + args);

        // InetAddress.getByName can block on the network, so the lookup runs on its own thread and
        // execute returns true at once while the callback stays pending.
        if (action.equals("dnsLookup")) {
            final String site = args.getString(0);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String ip = dnsLookup(site);
                    Log.d(TAG, "run: ok0" + ip);
                    // The result is built and delivered on the UI thread; ip is null when
                    // resolution failed.
                    cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject result = new JSONObject();
                                Log.d(TAG, "run: ok" + ip);
                                result.put("ip", ip);
                                callbackContext.success(result);
                            } catch (JSONException e) {
                                callbackContext.error("json error.");
                            }
                        }
                    });
                }
            }).start();
            return true;
        }

        if (action.equals("clearHistory")) {
            // Clears the webview rendering engines navigation(click a link) history. This does not clear the
            // client-side-generated history
            this.webView.clearHistory();
            callbackContext.success();
        } else if (action.equals("loadUrl")) {
            // A missing argument becomes an empty string rather than an exception.
            String url = args.optString(0, "");
            this.webView.loadUrl(url);
            callbackContext.success();
        } else if (action.equals("clearCache")) {
            this.webView.clearCache();
            callbackContext.success();
        } else if (action.equals("getHistory")) {
            //do nothing
            callbackContext.success();
        } else if (action.equals("getVolume")) {
            JSONObject data = new JSONObject();
            // Reports the current music level as a whole percentage of the stream maximum,
            // computed in getVolumn.
            data.put("volume", getVolumn());
            callbackContext.success(data);
        } else if (action.equals("setVolume")) {
            // getInt throws JSONException when the first argument is missing or not numeric, and
            // that exception leaves execute before any callback is sent.
            Log.d(TAG, "set volume: " + args.getInt(0));
            setVolumn(args.getInt(0));
            callbackContext.success();
        } else if (action.equals("setUserDefault")) {
            String key = args.getString(0);
            String value = args.getString(1);

            SharedPreferences preferences = cordova.getActivity().getSharedPreferences("user_default", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            // commit writes synchronously, so the value is stored before success is reported.
            editor.commit();

            JSONObject data = new JSONObject();
            data.put("success", true);

            callbackContext.success(data);
        } else if (action.equals("getUserDefault")) {
            String key = args.getString(0);
            SharedPreferences preferences = cordova.getActivity().getSharedPreferences("user_default", Context.MODE_PRIVATE);
            JSONObject data = new JSONObject();
            // A key that was never set yields an empty string, not an error.
            data.put("value", preferences.getString(key, ""));
            data.put("success", true);
            callbackContext.success(data);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    //Interface method. do nothing
    @Override
    public void onPause(boolean multitask) {

    }

    //dns lookup for device.
    private String dnsLookup(String site) {
        InetAddress address = null;
        try {
            // A literal IP string comes back as is without a DNS query; a hostname is resolved to
            // one address.
            address = InetAddress.getByName(site);
            return address != null ? address.getHostAddress() : null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Resolution failure is reported as null instead of being thrown.
        return null;
    }

    //destory the plugin - do nothing.
    private void destory() {

    }

    private int getVolumn() {
        // Converts the music stream level to a percentage with integer division, so level 7 of a
        // maximum 15 gives 700 / 15 = 46.
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (maxVolume > 0) {
            return (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / maxVolume);
        }
        // A stream maximum of zero would divide by zero, so 1 is reported instead.
        return 1;
    }

    private void setVolumn(int volumnPercentum) {
        AudioManager audioManager = (AudioManager) cordova.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Maps the percentage back to a stream level, truncating: 46 percent of 15 gives 690 / 100
        // = 6, so reading and then writing the same value can land one step lower.
        int volume = maxVolume * volumnPercentum / 100;
        Log.d(TAG, "setVolumn:  " + maxVolume + " --- " + volume);
        // Flag 0 changes the level without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @Override
    public void onDestroy() {
        // Delegates to destory, which performs no cleanup.
        destory();
    }
}
