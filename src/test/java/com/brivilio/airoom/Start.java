/*
 * Runs the app once in Robolectric as a device would, with no assertions beyond the wait in
 * Device.until. It prints the loaded URL, the user agent and the visible text of any dialog over
 * the activity.
 */
package com.brivilio.airoom;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: `mvn test -Dtest=Start` runs the app in Robolectric as the device would
 * and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = Device.launch().get();
        Device.until(() -> Device.loadedUrl(activity) != null);
        // A further second of looper time lets a dialog brought up by the backend's answer appear
        // before printing.
        Device.idle(1000);
        System.out.println("Loaded URL: " + Device.loadedUrl(activity));
        System.out.println("User agent: " + Device.webView(activity).getSettings().getUserAgentString());
        Dialog dialog = Device.dialog(activity);
        if (dialog != null) print(dialog.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Hidden branches are skipped, so buttons that the dialog has not enabled are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            System.out.println("Dialog: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
