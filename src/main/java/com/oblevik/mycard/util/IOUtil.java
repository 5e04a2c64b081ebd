/*
 * Small blocking file and stream helpers: writers write the whole array, readers pull a stream to
 * its end and decode it, and each stream opened here is closed in a finally through close.
 */
package com.oblevik.mycard.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtil {

    private IOUtil() {}

    /**
     * Closes quietly; a null closeable is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            // A failed close is printed and not rethrown, so it can't mask an exception already
            // leaving a finally block.
            e.printStackTrace();
        }
    }

    public static void writeToFile(File file, byte[] data) throws IOException {
        // FileOutputStream replaces any existing content of the file.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            close(out);
        }
    }

    public static void writeToFile(File file, String text) throws IOException {
        writeToFile(file, text.getBytes("UTF-8"));
    }

    /**
     * Reads the whole stream as text; a null encoding means UTF-8.
     */
    public static String readStream(InputStream in, String encoding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // Reads at most 4096 bytes per call until read reports end of stream with -1; the stream
        // is left open for the caller to close.
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
        return out.toString(encoding != null ? encoding : "UTF-8");
    }

    public static String readTextFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return readStream(in, null);
        } finally {
            close(in);
        }
    }

    /**
     * Reads the raw resource of that name as UTF-8 text.
     */
    public static String readRaw(Context context, String name) {
        // getIdentifier returns 0 for an unknown name, and openRawResource then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        InputStream in = context.getResources().openRawResource(id);
        try {
            return readStream(in, null);
        } catch (IOException e) {
            // Wrapped unchecked so callers need not declare IOException.
            throw new RuntimeException(e);
        } finally {
            close(in);
        }
    }
}
