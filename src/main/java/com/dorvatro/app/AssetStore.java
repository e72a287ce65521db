/*
 * Reads a whole file from the app's private files/assets/ folder. It returns null when the path is
 * not a regular file or when reading fails.
 */
package com.dorvatro.app;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Files kept under the app's private files folder "assets/"; AppWebViewClient serves them on the
 * local origin ahead of the APK assets with the same path.
 */
final class AssetStore {

    private AssetStore() {}

    /** The bytes of that path under files/assets/, or null when there is no such file. */
    static byte[] get(Context context, String path) {
        File f = new File(new File(context.getFilesDir(), "assets"), path);
        if (!f.isFile()) return null;
        // The buffer is sized from the file length, and readFully must fill it exactly; a file
        // that ends early throws, and the method then returns null.
        byte[] data = new byte[(int) f.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            in.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
