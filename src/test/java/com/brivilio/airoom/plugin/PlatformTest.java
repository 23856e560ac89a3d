/*
 * Drives the Platform plugin through the Cordova JS bridge that the page uses, inside a
 * MainActivity run by Robolectric, and checks the encoded replies that come back. Setup gets the
 * bridge secret through a gap_init prompt, and exec and later must pass that secret on every call.
 * exec returns what the call queued for the page, while later polls for replies queued afterwards.
 * Each reply reads as S or F, a keep-callback digit, a PluginResult status, the callback id, then
 * the payload, where a leading s marks a string and JSON stands as is.
 */
package com.brivilio.airoom.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.brivilio.airoom.Device;
import com.brivilio.airoom.MainActivity;

import org.apache.cordova.ExposedJsApi;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private MainActivity activity;
    private ExposedJsApi bridge;
    /**
     * The secret handed out by gap_init; every exec and retrieveJsMessages call carries it.
     */
    private int secret;

    /** Opens the JS bridge of the loaded page as cordova.js does. */
    @Before
    public void openTheBridge() throws Exception {
        activity = Device.launch().get();
        // Waits for a page to load before reading the WebView and its chrome client.
        Device.until(() -> Device.loadedUrl(activity) != null);
        WebView webView = Device.webView(activity);
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The prompt text gap_init:0 makes the chrome client open the bridge, and the prompt's
        // result string is the secret parsed below.
        webView.getWebChromeClient().onJsPrompt(webView, Device.loadedUrl(activity), "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** Calls the action as cordova.exec does; returns what reached the page for it, past its length. */
    private String exec(String action, String args) throws Exception {
        // Service Platform with callback id Platform1, and args is a JSON array; for example "17
        // S01 Platform1 sOK" comes back as "S01 Platform1 sOK".
        return strip(bridge.exec(secret, "Platform", action, "Platform1", args));
    }

    /** What reaches the page later, from another thread. */
    private String later() throws InterruptedException {
        // A one-element array lets the lambda hand the message out.
        String[] sent = new String[1];
        Device.until(() -> {
            try {
                sent[0] = bridge.retrieveJsMessages(secret, false);
            } catch (IllegalAccessException e) {
                // Wraps the checked exception so the call fits inside the condition lambda.
                throw new AssertionError(e);
            }
            return sent[0] != null;
        });
        return strip(sent[0]);
    }

    private static String strip(String sent) {
        // Null stays null, and with no space indexOf gives -1, so the whole string is kept.
        return sent == null ? null : sent.substring(sent.indexOf(' ') + 1);
    }

    @Test
    public void dnsLookupAnswersWithTheAddressWhenTheNameResolves() throws Exception {
        // The lookup answers after exec returns, so its reply is read through later; a name that
        // doesn't resolve gives an empty object.
        exec("dnsLookup", "[\"localhost\"]");
        assertEquals("S01 Platform1 {\"ip\":\"127.0.0.1\"}", later());
        exec("dnsLookup", "[\"no-such-host.invalid\"]");
        assertEquals("S01 Platform1 {}", later());
    }

    @Test
    public void volumeIsSetAndReadAsAPercentageOfTheMusicStream() throws Exception {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals("S01 Platform1 sOK", exec("setVolume", "[50]"));
        // Integer steps: with a max of 15, 50 percent sets 15*50/100 = 7, and getVolume reports
        // 7*100/15 = 46, not 50.
        assertEquals(max * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("S01 Platform1 {\"volume\":" + (max * 50 / 100 * 100 / max) + "}", exec("getVolume", "[]"));
    }

    @Test
    public void userDefaultsAreStoredAndReadBack() throws Exception {
        assertEquals("S01 Platform1 {\"success\":true}", exec("setUserDefault", "[\"experience_mode\",\"on\"]"));
        assertEquals("S01 Platform1 {\"value\":\"on\",\"success\":true}", exec("getUserDefault", "[\"experience_mode\"]"));
        // A key that was never set reads as an empty string, still with success true.
        assertEquals("S01 Platform1 {\"value\":\"\",\"success\":true}", exec("getUserDefault", "[\"unknown\"]"));
    }

    @Test
    public void webViewActionsAnswerSuccess() throws Exception {
        String url = "file:///android_asset/theme/index.html";
        assertEquals("S01 Platform1 sOK", exec("loadUrl", "[\"" + url + "\"]"));
        // loadUrl only starts the load, so the test waits for it before clearing history.
        Device.until(() -> url.equals(Device.loadedUrl(activity)));
        assertEquals("S01 Platform1 sOK", exec("clearHistory", "[]"));
        assertTrue(shadowOf(Device.webView(activity)).wasClearHistoryCalled());
        assertEquals("S01 Platform1 sOK", exec("clearCache", "[]"));
        // clearCache and getHistory are checked only for their sOK reply.
        assertEquals("S01 Platform1 sOK", exec("getHistory", "[]"));
    }

    @Test
    public void unhandledActionsAreInvalid() throws Exception {
        // F07 means failure, no keep-callback, and status 7 for an invalid action.
        assertEquals("F07 Platform1 sInvalid action", exec("noSuchAction", "[]"));
    }
}
