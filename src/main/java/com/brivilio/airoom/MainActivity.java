/*
 * Cordova activity that loads the web page only after three readiness bits are set: permissions
 * are settled, the GetConfig request is done, and the update check is done. onCreate asks for any
 * missing permissions, and startup carries on either there or in onRequestPermissionsResult.
 * grantSuccess then builds the ThemeManager, starts the config request and the Updater, and sets
 * the permission bit last. A 100 ms timer forces the other two bits on, so the first load does not
 * wait for the network. Later network results can reload the page through updateInit's reload
 * flag. The activity also keeps the system bars hidden, extends the user agent and needs a double
 * back press to exit.
 */
package com.brivilio.airoom;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.brivilio.airoom.request.HttpJsonRequestParam;
import com.brivilio.airoom.request.HttpRequest;
import com.brivilio.airoom.request.HttpRequestError;

import java.util.ArrayList;

import okhttp3.Response;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    /**
     * Page address from the GetConfig reply; when null or empty, updateInit loads launchUrl
     * instead.
     */
    private String mIndexUrl;
    private Updater mUpdater;
    private ThemeManager mThemeManager;

    /**
     * Number of back presses within the last two seconds; above zero, the next press finishes the
     * activity.
     */
    private int doubleBackClick = 0;
    /**
     * Set after the first page load, so later readiness calls load again only when they pass
     * reload true.
     */
    private  boolean mInited = false;
    /**
     * Running bitmask of the three readiness bits below; the code only ORs bits in and never
     * clears them.
     */
    private int canInitFlag = 0;

    /**
     * Each constant is a distinct single bit, so they can be ORed together, and updateInit needs
     * all three before loading.
     */
    private final int GRUNT_SUCCESS         = 0x01;
    private final int GET_CONFIG_SUCCESS    = 0x02;
    private final int CHECK_UPDATE_SUCCESS  = 0x04;

    /**
     * Immersive full-screen flags: content is laid out behind hidden status and navigation bars,
     * which come back only briefly after a swipe.
     */
    private final int mFlags                = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // True means a permission dialog was started, so startup resumes from
        // onRequestPermissionsResult rather than here.
        boolean requesting = initPermission();
        hideNavBar();
        if (requesting) {
            // 权限申请中
        } else {
            grantSuccess();
        }
    }

    /**
     * Sends package name, version, install and update times and the current theme version as the
     * GetConfig action. The reply's result.index_url is stored and reported as the config bit,
     * with a reload when it is non-empty. Failures and malformed replies are only logged.
     */
    private void getConfig() {
        HttpJsonRequestParam param = new HttpJsonRequestParam();
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            param.put("app_package",        pInfo.packageName);
            param.put("app_version",        pInfo.versionName);
            param.put("app_version_code",   pInfo.versionCode);
            param.put("app_first_install_time", pInfo.firstInstallTime);
            param.put("app_last_update_time", pInfo.lastUpdateTime);
            // mThemeManager is built in grantSuccess before this call, so the empty-string
            // fallback only applies if that order changes.
            param.put("theme_version",      null == mThemeManager ? "" : mThemeManager.themeVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info no request is sent; the 100 ms timer in grantSuccess still sets
            // the config bit.
            return;
        }

        HttpRequest.getInstance().action("GetConfig", param, new HttpRequest.OnResultListener() {
            @Override
            public void onSuccess(JSONObject result, Response response) {
                Log.d(TAG, "onSuccess: " + result.toString());

                try {
                    final JSONObject data = result.getJSONObject("result");

                    // Posted to the UI thread because updateInit may call loadUrl, which drives
                    // the web view.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIndexUrl = data.optString("index_url", "");
                            // A non-empty index_url sets the bit with reload true, so the page is
                            // loaded again even after the theme page is shown; a missing key gives
                            // "" and no reload.
                            updateInit(GET_CONFIG_SUCCESS, !mIndexUrl.equals(""));
                        }
                    });
                } catch (JSONException e) {
                    Log.d(TAG, "except: " + e.toString());
                }
            }

            @Override
            public void onFail(HttpRequestError error) {
                Log.d(TAG, "onFail: " + error.toString());
            }
        });
    }

    /**
     * Runs once permissions are settled, either all granted or the missing ones refused for good.
     */
    private void grantSuccess() {
        // After 100 ms the config and update bits are forced on without reload, so the first load
        // never waits on the network, while real results can still reload later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateInit(GET_CONFIG_SUCCESS | CHECK_UPDATE_SUCCESS, false);
            }
        },100);

        Log.d(TAG, "grantSuccess: " + launchUrl);
        // Default page inside the APK assets, replaced below by the installed theme homepage when
        // ThemeManager found one.
        launchUrl = "file:///android_asset/theme/index.html";

        // Must come before getConfig and the Updater, which read its themeVersion and themePath.
        mThemeManager = new ThemeManager(this);
        getConfig();
        mUpdater = new Updater(this, mThemeManager.themePath, mThemeManager.themeVersion);
        // onReady only marks the update check done; onComplate also reloads the page when its
        // result is true.
        mUpdater.setUpdaterHandle(new Updater.UpdaterHandle() {
            @Override
            public void onReady() {
                updateInit(CHECK_UPDATE_SUCCESS, false);
            }

            @Override
            public void onComplate(boolean result) {
                updateInit(CHECK_UPDATE_SUCCESS, result);
            }
        });

        mUpdater.checkNewVersion();

        // homepage is null when the theme's homepage file does not exist or settings.json could
        // not be parsed.
        if (null != mThemeManager.homepage) launchUrl = mThemeManager.homepage;
        Log.d("theme test", "launchUrl: " + launchUrl + " homepage: " + mThemeManager.homepage);

        mUpdater.readyToUpdate();

		hideNavBar();

        Bundle extras = getIntent().getExtras();
        // Honors the Cordova launch extra that asks for the task to start in the background.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Set last, after launchUrl is final, so no load can happen in this method before the
        // theme homepage is known, because updateInit needs this bit too.
        updateInit(GRUNT_SUCCESS, false);
    }

    /**
     * Example: after grantSuccess the mask is 0x01, and the 100 ms timer ORs in 0x06 to make 0x07.
     * The page then loads once and mInited becomes true. A later call with reload true loads
     * again, while one with reload false does nothing.
     */
    private void updateInit(int loaded, boolean reload) {
        canInitFlag |= loaded;
        if ((canInitFlag & GRUNT_SUCCESS) > 0 && (canInitFlag & GET_CONFIG_SUCCESS) > 0 && (canInitFlag & CHECK_UPDATE_SUCCESS)> 0) {
            // Prefers the server-given index_url over launchUrl.
            if (!mInited || reload) loadUrl(null == mIndexUrl || mIndexUrl.equals("") ? launchUrl : mIndexUrl);
            mInited = true;
        }
    }

    /**
     * Appends an Engine(...) section to the default user agent, e.g.
     * "Engine(Cordova/8.0;Android/28;Model/X;Board/Y;Manufacturer/Z;Version/1.1.1)"; the Version
     * part is left out when package info cannot be read.
     */
    @Override
    protected CordovaWebViewEngine makeWebViewEngine() {
        CordovaWebViewEngine engine = super.makeWebViewEngine();
        // The casts assume Cordova's system web view engine; any other engine class would throw
        // ClassCastException here.
        SystemWebView web = (SystemWebView)((SystemWebViewEngine)engine).getView();
        WebSettings settings = web.getSettings();

        StringBuilder sb = new StringBuilder();
        sb.append(settings.getUserAgentString());
        sb.append(" Engine(Cordova/").append("8.0").append(";");
        sb.append("Android/").append(Build.VERSION.SDK_INT).append(";");
        sb.append("Model/").append(Build.MODEL).append(";");
        sb.append("Board/").append(Build.BOARD).append(";");
        sb.append("Manufacturer/").append(Build.MANUFACTURER);
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getApplication().getPackageName(), 0);
            sb.append(";").append("Version/").append(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {}
        sb.append(")");

        settings.setUserAgentString(sb.toString());
        return engine;
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideNavBar();

        //兼容4.4以上版本(没有menu button)隐藏导航栏初期不会有浮显导航栏的情况
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // A second pass one second after resuming, in addition to the immediate one above.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideNavBar();
                }
            }, 1000l);
        }
    }

    @Override
    public void onDestroy() {
        // mUpdater is only created in grantSuccess, so it is still null if the activity is
        // destroyed while permissions are pending.
        if (mUpdater != null) {
            mUpdater.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first press shows a toast and opens a two-second window; a second press inside it
        // finishes the activity, and otherwise the counter drops back to zero.
        if(doubleBackClick > 0) {
            finish();
        } else {
            doubleBackClick++;
            Toast.makeText(this, "再按一次退出乐乐轻课", Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackClick--;
                }
            },2000);
        }
    }

    /**
     * Returns, in array order, those fixed permission names not yet granted; an empty list means
     * there is nothing to request.
     */
    private ArrayList<String> getPermissionsToGrant() {
        final String permissionAudio   = "android.permission.RECORD_AUDIO";
        final String permissionNetwork = "android.permission.ACCESS_NETWORK_STATE";
        final String permissionInternet= "android.permission.INTERNET";
        final String permissionPhone   = "android.permission.READ_PHONE_STATE";
        final String permissionCamera  = "android.permission.CAMERA";
        final String permissionWriteSD = "android.permission.WRITE_EXTERNAL_STORAGE";
        final String permissionModifyAudio = "android.permission.MODIFY_AUDIO_SETTINGS";

        String[] permissions = {permissionAudio, permissionNetwork, permissionInternet, permissionPhone, permissionCamera, permissionWriteSD, permissionModifyAudio};

        // 应用获取权限列表
        ArrayList<String> listPermissionsNeeded = new ArrayList<>();
        // 检查模块使用的权限，把没有允许的动态加到权限表上
        for(String cursor : permissions){
            if(ContextCompat.checkSelfPermission(this, cursor) != PackageManager.PERMISSION_GRANTED){
                listPermissionsNeeded.add(cursor);
            }
        }

        return listPermissionsNeeded;
    }

    /**
     * Requests every missing permission in one dialog under code 1234567, which
     * onRequestPermissionsResult matches, and returns whether a dialog was started.
     */
    private boolean initPermission() {
        ArrayList<String> listPermissionsNeeded = getPermissionsToGrant();

        // The array is sized to the list so toArray fills it in place.
        String[] permissionsChecked = new String[listPermissionsNeeded.size()];
        if (!listPermissionsNeeded.isEmpty()){
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(permissionsChecked), 1234567);
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
     {
        // Re-check every permission instead of trusting grantResults. If any is still missing and
        // the system can still ask for it, the request is made again; startup goes on once all are
        // granted or the missing ones are refused for good.
        if(requestCode == 1234567) {
            ArrayList<String> denyPermission = getPermissionsToGrant();
            boolean canAskAgain = false;
            for (String permission : denyPermission) {
                // shouldShowRequestPermissionRationale is false once a permission has been refused
                // with do-not-ask-again, so canAskAgain stays false only when every missing
                // permission is in that state.
                canAskAgain |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            }
            if (denyPermission.isEmpty() || !canAskAgain) {
                grantSuccess();
            } else {
                initPermission();
            }
        } else {
             super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
    }

    /**
     * Calling this repeatedly replaces the decor view's visibility listener rather than adding
     * more, since a view holds only one.
     */
    private void hideNavBar(){
        //判断版本是否大于4.4，如果大于就设置全屏显示
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            final View decorView = getWindow().getDecorView();
            //初始化时隐藏(全屏)和隐藏导航栏
            decorView.setSystemUiVisibility(mFlags);
            //解决弹出输入法之后就会显示出导航键，需要重新隐藏
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener(){
                @Override
                public void onSystemUiVisibilityChange(int visibility){
                    getWindow().getDecorView().setSystemUiVisibility(mFlags);
                }
            });
        }
    }

    /**
     * Hides the web view and shows an error dialog; the final true is Cordova displayError's exit
     * flag, so dismissing it closes the activity.
     */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        runOnUiThread(new Runnable() {
            public void run() {
                appView.getView().setVisibility(View.GONE);
                displayError("系统错误", "应用加载失败！请重新启动", "确定", true);
            }
        });
    }
}
