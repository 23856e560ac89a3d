/*
 * Checks what the start does with the backend's answer. An index_url in the answer is loaded in
 * place of the installed theme page. With nothing newer offered, or no backend listening, the
 * theme page still loads and no dialog shows.
 */
package com.brivilio.airoom;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivilio.airoom.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void indexUrlFromTheBackendIsLoadedInPlaceOfTheThemePage() throws Exception {
        JSONObject data = Device.backendData();
        Device.startBackend(data);
        // Swapping a.php for files/index.html gives a page on the same backend that differs from
        // the theme page.
        String url = Device.backend.getActionUrl().replace("a.php", "files/index.html");
        MainActivity activity = Device.launch(data.put("index_url", url)).get();
        Device.until(() -> url.equals(Device.loadedUrl(activity)));
    }

    @Test
    public void withNothingNewerTheThemePageStaysAndNoDialogShows() throws Exception {
        assertThemePageStaysWithoutDialog();
    }

    @Test
    public void withTheBackendDownThePageStillLoads() throws Exception {
        Device.startBackend(Device.backendData());
        int port = Device.backend.getPort();
        Device.backend.stop();
        try {
            assertThemePageStaysWithoutDialog();
        } finally {
            // A new Backend on the old port restores the one that later tests reuse, since the
            // action URL they were started with names that port.
            Device.backend = new Backend(Device.backendDir, port);
        }
    }

    private static void assertThemePageStaysWithoutDialog() throws Exception {
        MainActivity activity = Device.launch().get();
        Device.until(() -> Device.loadedUrl(activity) != null);
        Device.idle(1000);
        assertTrue(Device.loadedUrl(activity).endsWith("/theme/index.html"));
        assertNull(Device.dialog(activity));
    }
}
