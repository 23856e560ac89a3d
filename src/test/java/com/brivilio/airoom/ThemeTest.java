/*
 * Checks ThemeManager's install of the theme shipped in assets. On first start, each asset under
 * theme is copied to themePath and the homepage becomes its index.html. Each later ThemeManager
 * leaves a matching theme as it is, extra files included, and installs a changed or incomplete
 * theme again from an empty folder.
 */
package com.brivilio.airoom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void firstStartInstallsTheThemeFromAssetsAndLoadsItsHomepage() throws Exception {
        MainActivity activity = Device.launch().get();
        ThemeManager theme = new ThemeManager(activity);
        Device.until(() -> theme.homepage.equals(Device.loadedUrl(activity)));
        assertEquals("file://" + theme.themePath + "/index.html", theme.homepage);
        assertEquals("1.0.0", theme.themeVersion);
        for (String name : activity.getAssets().list("theme")) {
            try (InputStream asset = activity.getAssets().open("theme/" + name)) {
                // The files are compared byte by byte, so any change made while copying fails the
                // test.
                assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(new File(theme.themePath, name).toPath()));
            }
        }
    }

    @Test
    public void aThemeThatDoesNotMatchFilesJsonIsInstalledAgain() throws Exception {
        MainActivity activity = Device.launch().get();
        File theme = new File(new ThemeManager(activity).themePath);
        File index = new File(theme, "index.html");
        byte[] original = Files.readAllBytes(index.toPath());
        File extra = new File(theme, "extra.txt");
        Files.write(extra.toPath(), "kept while the theme matches".getBytes(StandardCharsets.UTF_8));
        new ThemeManager(activity);
        // A file that files.json does not list does not make the theme mismatch.
        assertTrue(extra.exists());

        Files.write(index.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        new ThemeManager(activity);
        assertArrayEquals(original, Files.readAllBytes(index.toPath()));
        // The changed index.html triggers a reinstall, which starts from an empty folder, so the
        // extra file is gone.
        assertFalse(extra.exists());

        // A missing listed file is a mismatch as well.
        index.delete();
        new ThemeManager(activity);
        assertArrayEquals(original, Files.readAllBytes(index.toPath()));
    }
}
