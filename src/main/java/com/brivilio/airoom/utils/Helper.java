package com.brivilio.airoom.utils;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Helper {
    private static final String TAG = "Helper";

    /**
     * The whole file as UTF-8 text.
     */
    public static String getStringFromFile(File file) throws IOException {
        // The whole file is read into memory, so it must fit on the heap.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        return out.toString("UTF-8");
    }

    /**
     * Removes a file, or a folder with everything under it.
     */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Children go first, since a folder that still holds entries is not removed by delete().
        file.delete();
    }

    /**
     * Copies an assets folder, its subfolders included, to a folder on disk. An asset that lists
     * no children is a file.
     */
    public static void copyFilesFassets(Context context, String assetFolder, String destPath) {
        try {
            String[] names = context.getAssets().list(assetFolder);
            // list() gives an empty array for a file and also for an empty folder; both are then
            // opened as a file, and an empty folder throws and is logged.
            if (names == null || names.length == 0) {
                try (InputStream in = context.getAssets().open(assetFolder);
                     OutputStream out = new FileOutputStream(destPath)) {
                    copy(in, out);
                }
                return;
            }
            // The folder is made before anything is copied into it.
            new File(destPath).mkdirs();
            for (String name : names) {
                copyFilesFassets(context, assetFolder + "/" + name, destPath + File.separator + name);
            }
        } catch (IOException e) {
            Log.e(TAG, "copyFilesFassets: " + assetFolder, e);
        }
    }

    /**
     * Moves everything under from into to, subfolders included: a file replaces the one of the same
     * name, and the files that only to has stay.
     */
    public static void mergeDir(File from, File to) {
        to.mkdirs();
        // A from that is not a folder merges nothing, though to has already been created.
        File[] children = from.listFiles();
        if (children == null) return;
        for (File child : children) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                mergeDir(child, target);
            } else {
                // Clears whatever holds the name, a folder included, so the rename finds the
                // target free.
                deleteFile(target);
                child.renameTo(target);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read gives -1 at the end; with a non-empty buffer it does not return 0.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
