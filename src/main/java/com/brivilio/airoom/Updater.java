/*
 * Checks a remote endpoint for a newer app package or theme archive, then runs the prompt,
 * download and install steps through an UpdateDialog. checkNewVersion sends package and theme
 * details and stores the reply in fields. readyToUpdate and the reply each try to start doUpdate,
 * so the prompt appears only once both have happened, in either order. doUpdate either reuses an
 * existing download of the right size or starts DownloadManager, whose completion broadcast and a
 * polling thread drive the dialog. Results reach an UpdaterHandle on the UI thread through
 * triggerEvent, and each event fires at most once per instance.
 */
package com.brivilio.airoom;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import com.brivilio.airoom.request.HttpJsonRequestParam;
import com.brivilio.airoom.request.HttpRequest;
import com.brivilio.airoom.request.HttpRequestError;
import com.brivilio.airoom.utils.Helper;
import com.brivilio.airoom.view.UpdateDialog;

import java.io.File;
import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.zip.ZipException;
import org.zeroturnaround.zip.ZipUtil;

public class Updater {
    // 日志TAG
    private static final String TAG = "UPDATER";

    // 读取到远程的信息
    private String mType;
    private String mUrl;
    private String mDesc;
    private String mVersion;
    private String mTitle;
    private String mRemindTitle;
    private String mRemindWord;
    private String mFilename;
    /**
     * When mNoremind is true, doUpdate starts the download without the first prompt. When
     * mForceUpdate is true, cancel options are hidden and doUpdate holds back EVENT_READY.
     */
    private boolean mNoremind;
    private boolean mForceUpdate;
    /**
     * Set by readyToUpdate, so a reply that arrives afterwards starts doUpdate itself.
     */
    private boolean mReadyToUpdate;
    private File mDownloadPath;
    private File mDownloadFile;
    /**
     * Expected size in bytes, or -1 when the reply omits it. Zero or a negative value makes
     * doUpdate accept any existing file.
     */
    private int mFilesize;

    // 主activity，弹出提示框之前的基础activity
    private Activity mActivity;

    // 下载主题的相关配置信息
    private String mThemePath;
    /**
     * The theme path is the merge target, and a sibling directory named path plus "_temp" is used
     * for unpacking. The version is only sent in the check request.
     */
    private String mThemeVersion;

    // 控制提示框的handle
    private UpdateDialog.Handle mDialogHandle;

    // 自动下载相关信息
    private long mDownloadId = 0;
    /**
     * A download id of 0 means no download is tracked. The polling thread stops once the id drops
     * to 0 or this receiver is cleared.
     */
    private BroadcastReceiver mDownloadReceiver = null;

    public Updater(Activity activity,  String themePath, String themeVersion) {
        mReadyToUpdate = false;
        mActivity = activity;
        mThemePath = themePath;
        mThemeVersion = themeVersion;
    }

    // ============================= 激活的操作项目 =============================
    // 用于监听更新时的操作
    private UpdaterHandle mUpdaterHandle;
    // 触发事件
    private final int EVENT_READY = 0x01;
    private final int EVENT_COMPLETE = 0x02;
    /**
     * Bit mask of events already fired: EVENT_READY is bit 0x01 and EVENT_COMPLETE is bit 0x02.
     */
    private int mTriggerFlag = 0x00;
    public void setUpdaterHandle(UpdaterHandle handle) { mUpdaterHandle = handle; }
    /**
     * The bit is set before anything is posted, even when no handle exists, so a handle set later
     * never gets that event. Example: a second triggerEvent(EVENT_READY) sees 0x01 & 0x01 = 1 > 0
     * and returns. Any other value only sets bits.
     */
    public void triggerEvent(int event) {
        boolean isTrigged = (mTriggerFlag & event) > 0;
        if (!isTrigged) {
            mTriggerFlag |= event;
            if (mUpdaterHandle != null) {
                if (event == EVENT_READY) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() { mUpdaterHandle.onReady(); }});
                } else if (event == EVENT_COMPLETE) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() { mUpdaterHandle.onComplate(mForceUpdate); }});
                }
            }
        }
    }

    /**
     * 向远程查询是否需要更新
     */
    public void checkNewVersion() {
        HttpJsonRequestParam param = new HttpJsonRequestParam();
        try {
            PackageInfo packageInfo = mActivity
                .getPackageManager()
                .getPackageInfo(mActivity.getApplication().getPackageName(), 0);
            // experience_mode comes from the "user_default" preferences and is an empty string
            // when unset.
            SharedPreferences preferences = mActivity.getSharedPreferences(
                "user_default",
                Context.MODE_PRIVATE);
            param.put("app_package", packageInfo.packageName);
            param.put("app_version", packageInfo.versionName);
            param.put("app_version_code", packageInfo.versionCode);
            param.put("app_first_install_time", packageInfo.firstInstallTime);
            param.put("app_last_update_time", packageInfo.lastUpdateTime);
            param.put("theme_version", mThemeVersion);
            param.put("experience_mode", preferences.getString("experience_mode", ""));
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info no request is sent, so readiness is reported at once and the
            // caller is not left waiting.
            triggerEvent(EVENT_READY);
            return;
        }

        HttpRequest.getInstance().action("CheckNewVersion", param, new HttpRequest.OnResultListener() {
            @Override
            public void onSuccess(JSONObject result, Response response) {
                Log.d(TAG, "onSuccess: " + result.toString());
                try {
                    // An update is described by result.new. When "new" is absent there is no
                    // update, and only EVENT_READY fires.
                    result = result.getJSONObject("result");
                    if (result.has("new")) {
                        result = result.getJSONObject("new");
                        mRemindTitle = result.optString("remind_title", "");
                        mRemindWord = result.optString("remind_word", "");
                        mUrl = result.optString("download_url", "");
                        mFilename = result.optString("download_filename", "airoom.apk");
                        // getExternalFilesDir can return null. The File is then relative, and
                        // isInsideDirectory compares it against the working directory.
                        mDownloadPath = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        mDownloadFile = new File(mDownloadPath, mFilename);
                        // Rejects a server filename whose canonical path leaves the download
                        // directory. Example: "../x.apk" resolves beside Download rather than
                        // under "Download/", so the check fails and no update is offered.
                        if (!isInsideDirectory(mDownloadPath, mDownloadFile)) {
                            Log.d(TAG, "invalid download filename: " + mFilename);
                            triggerEvent(EVENT_READY);
                            return;
                        }
                        mFilesize = result.optInt("filesize", -1);
                        mTitle = result.optString("title", "");
                        mDesc = result.optString("desc", "");
                        mVersion = result.optString("version", "");
                        mForceUpdate = result.optBoolean("force_update", false);
                        mNoremind = result.optBoolean("no_remind", false);
                        mType = result.optString("type", "");
                        // Only "app" or "theme" is kept. Any other type leaves mType null, so
                        // readyToUpdate will not start doUpdate.
                        if (!mType.equals("app") && !mType.equals("theme")) {
                            mType = null;
                            triggerEvent(EVENT_READY);
                            return;
                        }
                        // readyToUpdate has already run, so this reply finishes the pair. doUpdate
                        // is posted to the UI thread because it builds dialogs.
                        if (mReadyToUpdate) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() { doUpdate(); }});
                        }
                    } else {
                        triggerEvent(EVENT_READY);
                    }
                }
                catch (JSONException e) {
                    Log.d(TAG, "except: " + e.toString());
                    triggerEvent(EVENT_READY);
                }
            }
            @Override
            public void onFail(HttpRequestError error) {
                Log.d(TAG, "onFail: " + error.toString());
                triggerEvent(EVENT_READY);
            }
        });
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symlinks. A separator is appended so that "/a/dl"
            // does not accept "/a/dl2/x". The directory itself fails the prefix test, and an
            // IOException counts as outside.
            String base = (dir == null ? new File("") : dir).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 设置准备开始更新，那么如果检查到新版本，那么就弹出提示
     */
    public void readyToUpdate() {
        Log.d(TAG, "readyToUpdate: " + mType);
        mReadyToUpdate = true;
        // mType is non-empty only after a valid reply, which also sets mDownloadFile. doUpdate
        // needs that file.
        if (mType != null && mType.length() > 0) {
            doUpdate();
        }
    }

    /**
     * 检查更新的结果，并进入对应的界面
     */
    private void doUpdate() {
        Log.d(TAG, "doUpdate: " + mDownloadFile.exists());
        // 下载之前检查文件是否有效
        if (mDownloadFile.exists()) {
            // Example: filesize 5242880 with a file of 5242880 bytes reuses the file. A 1000-byte
            // file is deleted and downloaded again.
            if (mFilesize <= 0 || mDownloadFile.length() == mFilesize) {
                // Forcing here hides cancel in showDownloadedRemind and keeps EVENT_READY from
                // firing below.
                mForceUpdate = true;
                showDownloadedRemind();
                return;
            } else {
                mDownloadFile.delete();
            }
        }
        // 检查是否打开了自动更新
        if (mNoremind) {
            // downloadApk builds its own progress dialog when none is open.
            downloadApk();
        } else {
            showNewVersionRemind();
        }
        // 非强制更新时直接触发就绪事件
        if (!mForceUpdate) {
            // For forced updates EVENT_READY comes later, only from a failed download. A forced
            // theme install sends EVENT_COMPLETE instead.
            triggerEvent(EVENT_READY);
        }
    }
    /**
     * 显示可以更新的
     */
    private void showNewVersionRemind() {
        UpdateDialog.Builder builder = new UpdateDialog.Builder(mActivity);
        builder.setTitle(mTitle);
        builder.setMessage(mRemindWord);
        builder.setVersion(mVersion);
        // The handle field is nulled on confirm before downloadApk runs, so downloadApk creates
        // and shows a fresh progress dialog.
        mDialogHandle = builder.getHandle();
        mDialogHandle.setConfirmButton("立即更新", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDialogHandle != null) {
                    mDialogHandle.dismess();
                    mDialogHandle = null;
                }
                downloadApk();
            }
        });
        // Cancel only dismisses the dialog and sends no event, because doUpdate already fired
        // EVENT_READY for a non-forced update.
        if (!mForceUpdate) {
            mDialogHandle.setCancelButton("稍后更新", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialogHandle != null) {
                        mDialogHandle.dismess();
                        mDialogHandle = null;
                    }
                }
            });
        }
        builder.create().show();
    }
    /**
     * 关闭对话框
     */
    final void closeDialog() {
        // Clearing mDialogHandle also ends the polling loop in downloadApk, which needs a non-null
        // handle.
        if (mDialogHandle != null) {
            mDialogHandle.dismess();
            mDialogHandle = null;
        }
    }
    /**
     * 自动下载更新的处理
     */
    private void downloadApk() {
        // 下载预设
        final DownloadManager downloadManager =
            (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new  DownloadManager.Request(Uri.parse(mUrl));
        // The destination is mDownloadFile, which doUpdate checks on the next run.
        request.setDestinationUri(Uri.fromFile(mDownloadFile));
        request.setTitle(mTitle);
        request.setDescription(mDesc);
        if (mType.equals("app")) {
            request.setMimeType("application/vnd.android.package-archive");
        } else if (mType.equals("theme")) {
            request.setMimeType("application/zip");
        }
        // 准备开始下载
        mDownloadId = downloadManager.enqueue(request);
        Log.d(TAG, "onReceive: begin download" + mDownloadId);

        // 强制更新不允许用户取消
        UpdateDialog.Builder builder = null;
        // An open dialog is reused and switched to progress mode. Only a newly built one is shown
        // at the end of this block.
        if (mDialogHandle == null) {
            builder = new UpdateDialog.Builder(mActivity);
            builder.setTitle(mTitle);
            builder.setMessage(mRemindWord);
            builder.setVersion(mVersion);
            mDialogHandle = builder.getHandle();
        }
        mDialogHandle.setConfirmEnable(false);
        mDialogHandle.setCancalEnable(false);
        mDialogHandle.setProgressEnable(true);
        // A non-forced download can be hidden with cancel. The download and its receiver keep
        // running after the dialog closes.
        if (!mForceUpdate) {
            mDialogHandle.setCancalEnable(true);
            mDialogHandle.setCancelButton(null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }});
        }
        if (builder != null) { builder.create().show(); }
        // 监听下载进度
        if (mDownloadReceiver != null)
        {
            // Only one completion receiver stays registered at a time.
            mActivity.unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
        // Unregisters itself and zeroes mDownloadId on completion, which stops the polling thread.
        mDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    mActivity.unregisterReceiver(mDownloadReceiver);
                    mDownloadReceiver = null;
                    Log.d(TAG, "onReceive: download complete" + downId);
                    mDownloadId = 0;

                    // 检查下载结果是否有效
                    if (!mDownloadFile.exists()) {
                        Log.d(TAG, "onReceive: download fail file not found.");
                        closeDialog();
                        triggerEvent(EVENT_READY);
                        return;
                    }
                    // Forced: the open dialog becomes an install prompt. Non-forced app: install
                    // starts at once. Non-forced theme: the file is kept, and the next doUpdate
                    // finds it and installs it as forced.
                    if (mForceUpdate){
                        showDownloadedRemind();
                    } else if (mType.equals("app")) {
                        closeDialog();
                        doInstall();
                    } else {
                        closeDialog();
                    }
                }
            }
        };
        mActivity.registerReceiver(
            mDownloadReceiver,
            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Polls every 500 ms while the receiver, download id and dialog all exist.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mDownloadReceiver != null
                    && mDownloadId > 0
                    && mDialogHandle != null
                ) {
                    try { Thread.sleep(500); }
                    catch (InterruptedException e) { }

                    // 主线程已终止下载进度监听
                    if (mDownloadId <= 0) { continue; }

                    // 获取当前进度
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mDownloadId);
                    Cursor cur = downloadManager.query(query);
                    if (cur != null) {
                        if (cur.moveToFirst()) {
                            // total is not positive until the size is known, and such rows are
                            // skipped. Multiplying as long avoids overflow. Example: 2500000 of
                            // 10000000 bytes gives 25.
                            long total = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            long sofar = cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            if (total > 0 && mDialogHandle != null) {
                                final int process = (int)(sofar * 100 / total);
                                // The dialog may be closed between this post and its run, hence
                                // the second null check.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 对话框可能已在此前被关闭
                                        if (mDialogHandle != null) {
                                            mDialogHandle.setProgress(process, "新版本正在努力更新中，请稍等（" + process + "%）");
                                        }
                                    }});
                            }
                        }
                        cur.close();
                    }
                }
            }
        }).start();
    }
    /**
     * 下载后的提示
     */
    private void showDownloadedRemind() {
        Log.d(TAG, "showDownloadedRemind: " + mForceUpdate + ":" + mDownloadFile.getAbsolutePath());
        // Both callers reach this only with mForceUpdate true, so the theme branch runs for every
        // theme. The app branch hides progress and cancel and turns confirm into install.
        if (mType.equals("app")) {
            UpdateDialog.Builder updateDialogBuilder = null;
            if (mDialogHandle == null) {
                updateDialogBuilder = new UpdateDialog.Builder(mActivity);
                updateDialogBuilder.setTitle(mTitle);
                updateDialogBuilder.setMessage(mRemindWord);
                updateDialogBuilder.setVersion(mVersion);
                mDialogHandle = updateDialogBuilder.getHandle();
            }
            mDialogHandle.setProgressEnable(false);
            mDialogHandle.setCancalEnable(false);
            mDialogHandle.setConfirmButton("立即安装更新", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                    doInstall();
                }});
            if (updateDialogBuilder != null) {
                Log.d(TAG, "showDownloadedRemind: create.");
                updateDialogBuilder.create().show();
            }
        } else if (mForceUpdate) {
            if (mDialogHandle != null) {
                // Without an open dialog the theme still installs; only the progress text is
                // skipped.
                mDialogHandle.setProgress(100, "正在解压缩...");
            }
            // The success flag is ignored: the dialog completes and EVENT_COMPLETE fires either
            // way.
            installTheme((success) -> {
                if (mDialogHandle != null) {
                    mDialogHandle.setCancalEnable(false);
                    mDialogHandle.setProgressComplete(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDialog();
                        }
                    });
                }
                triggerEvent(EVENT_COMPLETE);
            });
        }
    }
    /**
     * 执行安装
     */
    private void doInstall() {
        // For a theme, EVENT_READY and EVENT_COMPLETE fire after the unpack. Each is skipped if it
        // already fired.
        if (mType.equals("app")) {
            installPackage();
        } else if (mType.equals("theme")) {
            installTheme((success) -> {
                if (mDialogHandle != null) {
                    mDialogHandle.setCancalEnable(false);
                    mDialogHandle.setProgressComplete(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            closeDialog();
                        }
                    });
                }
                triggerEvent(EVENT_READY);
                triggerEvent(EVENT_COMPLETE);
            });
        }
    }
    /**
     * 执行软件包安装
     */
    private void installPackage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                mActivity,
                "com.brivilio.airoom.fileprovider",
                mDownloadFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(mDownloadFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mActivity.startActivity(intent);
    }
    /**
     * 释放下载监听
     */
    public void release() {
        // Unregistering also ends the polling loop, which requires the receiver.
        if (mDownloadReceiver != null) {
            mActivity.unregisterReceiver(mDownloadReceiver);
            mDownloadReceiver = null;
        }
    }

    public void installTheme(InstallCallback callback) {
        // Runs on a background thread. It unpacks into a sibling temp directory, merges that into
        // the theme path, then removes the temp directory and the download. The callback runs on
        // the UI thread.
        new Thread(() -> {
            File tempPath = new File(mThemePath + "_temp");
            // Clears leftovers from an earlier run so that they are not merged.
            Helper.deleteFile(tempPath);
            tempPath.mkdirs();
            // A corrupt archive throws before the merge and leaves the theme path untouched. The
            // download is deleted either way, so doUpdate will not find it again.
            boolean unpacked = true;
            try {
                ZipUtil.unpack(mDownloadFile, new File(mThemePath + "_temp"));
                Helper.mergeDir(new File(mThemePath + "_temp"), new File(mThemePath));
            } catch (ZipException e) {
                // 压缩包损坏时保留原主题
                unpacked = false;
            }
            Helper.deleteFile(tempPath);
            Helper.deleteFile(mDownloadFile);
            final boolean success = unpacked;
            mActivity.runOnUiThread(() -> {
                if (callback != null) {
                    callback.apply(success);
                }
            });
        }).start();
    }


    // ***********************************************************
    // ************************ INTERFACE ************************
    // ***********************************************************
    private interface InstallCallback {
        /**
         * result is true when unpacking and merging finished without a ZipException.
         */
        void apply(boolean result);
    }

    public interface UpdaterHandle {
        /**
         * onReady signals that the check no longer blocks the caller. onComplate reports a
         * finished theme install with the force flag. Both run on the UI thread, at most once
         * each.
         */
        public void onReady();
        public void onComplate(boolean isForced);
    }
}
