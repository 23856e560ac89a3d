/*
 * Runs the update flow end to end. announce() rewrites the backend data so the app or theme
 * release is newer, and Device launches MainActivity against it. The tests click the update
 * dialog's buttons and play the DownloadManager's part: they copy the file from the backend and
 * broadcast ACTION_DOWNLOAD_COMPLETE. Results are read from the dialog's views, the recorded
 * download requests, the installer intent, the theme folder on disk and the WebView's loaded URL.
 * Before each test, prepareTheDevice clears FileProvider's cache and takes download id 0, so the
 * app's download gets id 1.
 */
package com.brivilio.airoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zeroturnaround.zip.ZipUtil;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The tests only move and compare these bytes; nothing here reads them as a package.
     */
    private static final byte[] APK = "apk".getBytes(StandardCharsets.UTF_8);

    private MainActivity activity;
    private DownloadManager downloads;
    private File downloadDir;

    @Before
    public void prepareTheDevice() throws Exception {
        // FileProvider keeps the roots of the first test's files in a static cache.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Reflection reaches the private field, and clearing it makes the provider read its paths
        // again for this test's application.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Context app = RuntimeEnvironment.getApplication();
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A device numbers downloads from 1, Robolectric from 0, and Updater follows the progress of ids above 0.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/")));
        // The app's download folder, where tests place or look for airoom.apk and theme.zip.
        downloadDir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    /** Has the backend announce a release newer than the app ("app") or than its theme ("theme"), then starts the app. */
    private void start(String kind, boolean force, boolean noRemind, byte[] file) throws Exception {
        activity = Device.launch(announce(kind, force, noRemind, file)).get();
    }

    private JSONObject announce(String kind, boolean force, boolean noRemind, byte[] file) throws Exception {
        JSONObject data = Device.backendData();
        // The kind names a release object in the backend data, and force_update and no_remind go
        // on it as given.
        JSONObject release = data.getJSONObject(kind).put("force_update", force).put("no_remind", noRemind);
        if (kind.equals("app")) {
            // A version code and name above the app's own, so the release counts as new.
            release.put("version_code", 10200).put("version", "1.2.0");
        } else {
            // One patch above the 1.0.0 theme shipped in assets.
            release.put("theme_version", "1.0.1");
        }
        // startBackend creates backendDir on its first call, so the release file can only be
        // written after it.
        Device.startBackend(data);
        // The release file is written under the name the stub data gives it, so a download of that
        // name returns these bytes.
        Files.write(new File(Device.backendDir, release.getString("file")).toPath(), file);
        return data;
    }

    /** An Updater of its own over the started app, as MainActivity runs it, that records the events it fires. */
    private List<String> updaterEvents() {
        List<String> events = new ArrayList<>();
        Updater updater = new Updater(activity, activity.getFilesDir().getPath(), "1.0.0");
        // The handle is set before the check, so no event fired during the check is missed.
        updater.setUpdaterHandle(new Updater.UpdaterHandle() {
            @Override
            public void onReady() { events.add("ready"); }

            @Override
            public void onComplate(boolean isForced) { events.add("complete"); }
        });
        updater.checkNewVersion();
        updater.readyToUpdate();
        return events;
    }

    private Dialog dialogShown() throws InterruptedException {
        Device.until(() -> Device.dialog(activity) != null);
        return Device.dialog(activity);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Does the DownloadManager's part for the app's download: the file, then ACTION_DOWNLOAD_COMPLETE. */
    private void download() throws Exception {
        // Id 1 is the app's download, since prepareTheDevice took id 0.
        DownloadManager.Request request = shadowOf(downloads).getRequest(1);
        // The request's URI points at the local backend, so fetching it over HTTP gives the
        // released file.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            // The file is written where the app asked the download to go, replacing any file left
            // there.
            Files.copy(in, Paths.get(shadowOf(request).getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        downloadEnds();
    }

    private void downloadEnds() {
        // Sent without download() first, this ends the download with no file written, which the
        // tests use as a failed download.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
    }

    private Intent installer() throws InterruptedException {
        Intent[] found = new Intent[1];
        Device.until(() -> {
            // Started activities are taken one at a time, so intents other than VIEW are passed
            // over until a VIEW turns up.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) found[0] = intent;
            return found[0] != null;
        });
        // The APK is handed over as a content URI from the app's FileProvider, under its download
        // path.
        assertEquals("content://com.brivilio.airoom.fileprovider/download/airoom.apk", found[0].getData().toString());
        assertEquals("application/vnd.android.package-archive", found[0].getType());
        return found[0];
    }

    @Test
    public void newAppVersionIsOfferedAndLaterClosesTheDialog() throws Exception {
        start("app", false, false, APK);
        Dialog dialog = dialogShown();
        assertEquals("AiRoom", text(dialog, R.id.update_title));
        assertEquals("1.2.0", text(dialog, R.id.update_version));
        assertEquals("新版本已发布", text(dialog, R.id.update_message));
        assertEquals("立即更新", text(dialog, R.id.update_confirm));
        assertEquals("稍后更新", text(dialog, R.id.update_cancel));
        assertTrue(shown(dialog, R.id.update_confirm) && shown(dialog, R.id.update_cancel));

        dialog.findViewById(R.id.update_cancel).performClick();
        assertFalse(dialog.isShowing());
        Device.until(() -> Device.loadedUrl(activity) != null);
        assertTrue(Device.loadedUrl(activity).endsWith("/theme/index.html"));
        // The one request is the id 0 that prepareTheDevice queued, so declining started no
        // download.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void updateNowDownloadsWithProgressAndHandsTheAppToTheInstaller() throws Exception {
        start("app", false, false, APK);
        dialogShown().findViewById(R.id.update_confirm).performClick();
        DownloadManager.Request request = shadowOf(downloads).getRequest(1);
        // The APK is fetched from the backend's files folder next to its action script and saved
        // as airoom.apk in the download folder.
        assertEquals(Device.backend.getActionUrl().replace("a.php", "files/airoom.apk"), shadowOf(request).getUri().toString());
        assertEquals(Uri.fromFile(new File(downloadDir, "airoom.apk")), shadowOf(request).getDestination());

        Dialog progress = Device.dialog(activity);
        assertTrue(shown(progress, R.id.update_progress));
        // 2 of 4 bytes is half, so the progress text must come to contain 50% as the looper runs.
        shadowOf(request).setTotalSize(4);
        shadowOf(request).setBytesSoFar(2);
        Device.until(() -> text(progress, R.id.update_progress_text).contains("50%"));

        download();
        installer();
        // Handing the file to the installer closes the progress dialog.
        assertFalse(progress.isShowing());
    }

    @Test
    public void forcedUpdateCannotBePutOffAndInstallsAfterTheDownload() throws Exception {
        start("app", true, false, APK);
        Dialog dialog = dialogShown();
        // A forced release offers no way to put the update off.
        assertFalse(shown(dialog, R.id.update_cancel));
        dialog.findViewById(R.id.update_confirm).performClick();
        download();

        // Device.dialog is asked again on each turn, because the dialog shown after the download
        // need not be the one that was clicked.
        Device.until(() -> "立即安装更新".equals(text(Device.dialog(activity), R.id.update_confirm)));
        Dialog done = Device.dialog(activity);
        assertFalse(shown(done, R.id.update_cancel) || shown(done, R.id.update_progress));
        done.findViewById(R.id.update_confirm).performClick();
        installer();
    }

    @Test
    public void noRemindDownloadsWithoutAsking() throws Exception {
        start("app", false, true, APK);
        // Two requests means id 0 plus the app's own, started with no click.
        Device.until(() -> shadowOf(downloads).getRequestCount() == 2);
        assertTrue(shown(dialogShown(), R.id.update_progress));
    }

    @Test
    public void aFileAlreadyDownloadedIsInstalledWithoutDownloadingAgain() throws Exception {
        downloadDir.mkdirs();
        // An airoom.apk already in the download folder is found at start, so the dialog offers the
        // install at once.
        Files.write(new File(downloadDir, "airoom.apk").toPath(), APK);
        start("app", false, false, APK);
        Device.until(() -> Device.dialog(activity) != null && "立即安装更新".equals(text(Device.dialog(activity), R.id.update_confirm)));
        Device.dialog(activity).findViewById(R.id.update_confirm).performClick();
        installer();
        // Still only id 0: nothing was downloaded.
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void forcedThemeReleaseIsUnpackedOverTheThemeAndThePageReloads() throws Exception {
        File content = Files.createTempDirectory("release").toFile();
        Files.write(new File(content, "index.html").toPath(), "<p>1.0.1</p>".getBytes(StandardCharsets.UTF_8));
        new File(content, "js").mkdir();
        Files.write(new File(content, "js/extra.js").toPath(), "var x;".getBytes(StandardCharsets.UTF_8));
        File zip = new File(content.getParentFile(), content.getName() + ".zip");
        // The release zip has a changed index.html and a new file in a subfolder.
        ZipUtil.pack(content, zip);

        start("theme", true, false, Files.readAllBytes(zip.toPath()));
        File theme = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "theme");
        dialogShown().findViewById(R.id.update_confirm).performClick();
        Device.until(() -> Device.loadedUrl(activity) != null);
        String page = Device.loadedUrl(activity);
        // Blanking the WebView lets the wait below see the page load again after the unpack.
        Device.webView(activity).loadUrl("about:blank");
        download();

        // The confirm text set by UpdateDialog.setProgressComplete shows that the theme update
        // finished.
        Device.until(() -> "确定".equals(text(Device.dialog(activity), R.id.update_confirm)));
        assertEquals("<p>1.0.1</p>", new String(Files.readAllBytes(new File(theme, "index.html").toPath()), StandardCharsets.UTF_8));
        // settings.json, which the zip lacks, stays next to the new file, so the zip is merged
        // over the theme rather than swapped in.
        assertTrue(new File(theme, "js/extra.js").isFile() && new File(theme, "settings.json").isFile());
        // The unpack folder beside the theme and the downloaded zip are both removed afterwards.
        assertFalse(new File(theme + "_temp").exists() || new File(downloadDir, "theme.zip").exists());
        // The page loaded before is loaded again, which is the reload.
        Device.until(() -> page.equals(Device.loadedUrl(activity)));

        Device.dialog(activity).findViewById(R.id.update_confirm).performClick();
        assertEquals(null, Device.dialog(activity));
    }

    @Test
    public void theUpdaterIsReadyWhenNothingIsNewOrAForcedDownloadFails() throws Exception {
        activity = Device.launch().get();
        // With nothing new, the updater reports ready.
        List<String> nothingNew = updaterEvents();
        Device.until(() -> nothingNew.contains("ready"));

        // announce rewrites the backend data without restarting the activity, and the second
        // updater checks against it.
        announce("app", true, false, APK);
        List<String> failed = updaterEvents();
        dialogShown().findViewById(R.id.update_confirm).performClick();
        // The download ends with no file, so the forced update fails, reports ready and closes its
        // dialog.
        downloadEnds();
        Device.until(() -> failed.contains("ready"));
        assertNull(Device.dialog(activity));
    }

    @Test
    public void aCorruptThemeZipLeavesTheThemeAsItWasAndTheDialogCanBeClosed() throws Exception {
        // The release file is not a zip, so unpacking it fails.
        start("theme", true, false, "not a zip".getBytes(StandardCharsets.UTF_8));
        File index = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "theme/index.html");
        byte[] before = Files.readAllBytes(index.toPath());
        dialogShown().findViewById(R.id.update_confirm).performClick();
        download();

        // The confirm button showing again means the dialog can still be closed after the failure.
        Device.until(() -> shown(Device.dialog(activity), R.id.update_confirm));
        assertArrayEquals(before, Files.readAllBytes(index.toPath()));
        // The bad zip is removed as well.
        assertFalse(new File(downloadDir, "theme.zip").exists());
    }
}
