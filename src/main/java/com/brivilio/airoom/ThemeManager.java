/*
 * Keeps a web theme in the app's external documents folder under "theme". It copies the theme from
 * the APK assets when settings.json or files.json is missing, or when the listed files fail
 * verification. It then reads the theme version and the homepage URL from settings.json. The
 * constructor sets themePath and calls load(true), and MainActivity reads the public fields right
 * after construction.
 */
package com.brivilio.airoom;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.brivilio.airoom.utils.Helper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThemeManager {
    private Activity mActivity;
    /**
     * Parsed settings.json, or null when it could not be read or parsed.
     */
    private JSONObject mSettings;

    public String themeVersion = "";
    public String themePath;
    public String homepage;

    public ThemeManager(Activity activity) {
        mActivity = activity;

        themePath = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator  +"theme";
        load(true);
    }

    /**
     * With reinstall false, missing or failing files make load return early and leave the public
     * fields unchanged.
     */
    public void load(boolean reinstall) {
        // 按照状态安装升级主题
        File settingsFile = new File(themePath, "settings.json");
        File filesFile = new File(themePath, "files.json");

        boolean needVerify = true;

        if (!settingsFile.exists() || !filesFile.exists()) {
            Log.d("theme test", "load: install from assets: " + reinstall);
            if (!reinstall) return;

            // A fresh copy from assets skips verification, because installFromAssets returns true
            // and needVerify becomes false.
            needVerify = !installFromAssets();
        }

        if (needVerify && !verifyFiles()) {
            Log.d("theme test", "verifyFiles fail:" + reinstall);
            if (!reinstall) return;

            // The result is ignored, so files copied after a failed check are used without being
            // checked again.
            installFromAssets();
        }

        // 加载主题相关信息
        try {
            mSettings = new JSONObject(Helper.getStringFromFile(settingsFile));
            File homepageFile = new File(themePath, mSettings.optString("homepage", "index.html"));
            themeVersion = mSettings.optString("theme_version", "");
            homepage = homepageFile.exists() ? "file://" + homepageFile.getAbsolutePath() : null;
        } catch (Exception e) {
            mSettings = null;
        }
    }



    /**
     * Deletes the whole theme folder, recreates it, then copies the assets' theme directory into
     * it.
     */
    private boolean installFromAssets() {
        File themeDir = new File(themePath);
        if (themeDir.exists())
            Helper.deleteFile(themeDir);
        themeDir.mkdirs();

        Log.d("theme test", "installFromAssets: begin.");

        Helper.copyFilesFassets(mActivity, "theme", themePath);
        Log.d("theme test", "installFromAssets: ok.");
        return true;
    }

    /**
     * Fails when files.json is unreadable or has no files array, and entries without filename are
     * skipped. Example: filesize 2048 against a 2000-byte file fails, while a filesize of 0 or
     * none checks only that the file exists.
     */
    public boolean verifyFiles() {
        try {
            JSONArray files = new JSONObject(Helper.getStringFromFile(new File(themePath, "files.json"))).optJSONArray("files");
            if (files == null)
                return false;

            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                if (item.has("filename")) {
                    File file = new File(themePath, item.optString("filename"));
                    if (!file.exists())
                        return false;

                    // 检查文件大小
                    int fileSize = item.optInt("filesize");
                    if (fileSize > 0 && file.length() != fileSize)
                        return false;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private interface InstallCallback {
        void apply(boolean result);
    }
}
