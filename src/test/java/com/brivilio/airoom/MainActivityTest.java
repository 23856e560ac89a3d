/*
 * Drives MainActivity through Robolectric to check its permission flow, the user agent it gives
 * the WebView, the back key, the hidden navigation bar and the load error path. Device.answer
 * feeds each permission result back the way the system does. Every check on the page goes by the
 * WebView's last loaded URL while the main looper runs.
 */
package com.brivilio.airoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pageLoadsOnceEveryPermissionIsGrantedAndARefusalAsksAgain() throws Exception {
        Device.startBackend(Device.backendData());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The code MainActivity asks with; Device.answer routes its result back under this code.
        assertEquals(1234567, request.requestCode);

        // With a rationale to show for the camera, the refusal is not final, so the activity asks
        // again with a new request and loads nothing in the meantime.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
        Device.answer(activity, PackageManager.PERMISSION_DENIED);
        assertNotSame(request, shadow.getLastRequestedPermission());
        // Running the looper 300 ms gives a page load that the refusal started time to show up.
        Device.idle(300);
        assertNull(Device.loadedUrl(activity));

        Device.allow(activity);
        File theme = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "theme");
        // Once all permissions are granted, the page is the theme installed under the app's
        // external Documents folder.
        Device.until(() -> ("file://" + theme + "/index.html").equals(Device.loadedUrl(activity)));
    }

    @Test
    public void permissionsRefusedForGoodAreNotAskedAgainAndThePageLoads() throws Exception {
        Device.startBackend(Device.backendData());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Device.answer(activity, PackageManager.PERMISSION_DENIED);
        // No rationale is set here, so the refusal counts as final: no new request is made, and
        // the page loads anyway.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        Device.until(() -> Device.loadedUrl(activity) != null);
    }

    @Test
    public void userAgentEndsWithTheEngineBlock() throws Exception {
        MainActivity activity = Device.launch().get();
        Device.until(() -> Device.loadedUrl(activity) != null);
        String userAgent = Device.webView(activity).getSettings().getUserAgentString();
        // Model, board and manufacturer may be empty but hold no semicolon, since semicolons
        // separate the fields.
        assertTrue(userAgent, userAgent.matches(".+ Engine\\(Cordova/8\\.0;Android/35;Model/[^;]*;Board/[^;]*;Manufacturer/[^;]*;Version/1\\.1\\.1\\)"));
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() throws Exception {
        MainActivity activity = Device.launch().get();
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // 2001 ms is just past the two-second window, so this press gives a second toast instead
        // of closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void navigationBarIsHiddenOnStartOnResumeAndWhenTheSystemShowsIt() throws Exception {
        ActivityController<MainActivity> controller = Device.launch();
        View decor = controller.get().getWindow().getDecorView();
        // 0x1706 is the set of flags the activity puts on the decor view; each step below clears
        // them and expects them back.
        assertEquals(0x1706, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        // The change is dispatched by hand, as the system does when it shows the bars, so the
        // activity's listener runs.
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(0x1706, decor.getSystemUiVisibility());

        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(0x1706, decor.getSystemUiVisibility());
    }

    @Test
    public void loadErrorHidesTheWebViewAndShowsTheErrorDialog() throws Exception {
        MainActivity activity = Device.launch().get();
        Device.until(() -> Device.loadedUrl(activity) != null);
        // The code and description are passed as a WebView reports a failed load of the current
        // page.
        activity.onReceivedError(-2, "net::ERR_FAILED", Device.loadedUrl(activity));
        // Running the looper 100 ms lets the work posted by the error take effect before the
        // checks.
        Device.idle(100);

        assertEquals(View.GONE, Device.webView(activity).getVisibility());
        AlertDialog dialog = (AlertDialog) Device.dialog(activity);
        assertEquals("应用加载失败！请重新启动", shadowOf(dialog).getMessage().toString());
    }
}
