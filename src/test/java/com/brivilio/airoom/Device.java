package com.brivilio.airoom;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.brivilio.airoom.backend.Backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the device's part for the tests and the start: the backend stand-in on loopback with the
 * app pointed at it, MainActivity launched, its permission request allowed, the main looper run.
 */
public class Device {
    public static File backendDir;
    public static Backend backend;

    /**
     * Starts the stand-in once (HttpRequest keeps the action URL that it first reads) and gives it
     * this data.
     */
    public static void startBackend(JSONObject data) throws Exception {
        // backendDir and backend are static and outlive a test; later calls only rewrite the data
        // file.
        if (backend == null) {
            backendDir = Files.createTempDirectory("backend").toFile();
            backend = new Backend(backendDir, 0);
            // Must be set before the first launch, as the action URL is read only once.
            System.setProperty("airoom.action_url", backend.getActionUrl());
        }
        Files.write(backendDir.toPath().resolve("backend.json"), data.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The stand-in's own data, in stubs/backend. */
    public static JSONObject backendData() throws Exception {
        // The path is relative, so the tests must run with the module folder as working directory.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/backend.json")), StandardCharsets.UTF_8));
    }

    public static ActivityController<MainActivity> launch() throws Exception {
        return launch(backendData());
    }

    /** Launches MainActivity with the backend answering from this data, and taps Allow on its permission request. */
    public static ActivityController<MainActivity> launch(JSONObject data) throws Exception {
        startBackend(data);
        // setup() runs the activity through create, start and resume, where it makes its
        // permission request.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        allow(controller.get());
        return controller;
    }

    public static void allow(Activity activity) {
        // Grants first, so checks made while handling the answer see the permissions as held.
        shadowOf(activity.getApplication()).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, PackageManager.PERMISSION_GRANTED);
    }

    /** Answers the pending permission request with this result for each permission, as the system does. */
    public static void answer(Activity activity, int result) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        Intent data = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Goes through the activity result path under the key the platform uses for permission
        // requests, so the activity's permission callback runs.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
    }

    public static WebView webView(Activity activity) {
        // Null until a view with id 100 exists in the activity.
        return activity.findViewById(100);
    }

    public static String loadedUrl(Activity activity) {
        WebView webView = webView(activity);
        // Null while there is no WebView or nothing has been loaded yet.
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the main looper, its clock going on 10 ms a turn, until the condition holds or 10 s pass. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        boolean holds = condition.getAsBoolean();
        // 1000 turns of 10 ms make up the 10 s limit.
        for (int i = 0; i < 1000 && !holds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The real sleep lets other threads, such as the backend's and the app's HTTP calls,
            // progress while the looper clock moves.
            Thread.sleep(10);
            holds = condition.getAsBoolean();
        }
        // Fails the test when the limit runs out.
        assertTrue(holds);
    }

    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Measured in wall time: idle(1000) runs at most 100 turns, so the looper moves 1 s or
        // less. More than 10 s fails in until.
        until(() -> System.currentTimeMillis() >= end);
    }

    /**
     * The latest dialog that shows over this activity. A dialog of an earlier test's activity, such
     * as Cordova's load timeout error 20 s after its page, does not count.
     */
    public static Dialog dialog(Activity activity) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest first, so the latest dialog shown wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            // The dialog's context wraps the activity, so its base context tells which activity
            // owns it.
            if (dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == activity) return dialog;
        }
        return null;
    }
}
