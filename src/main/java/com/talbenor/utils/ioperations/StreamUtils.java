/*
 * Static helpers that move bytes between streams, files and file channels, either in 64 KB chunks
 * or by a channel transfer, plus a close helper that logs instead of throwing. The File variants
 * open their own FileOutputStream and close it through close. The stream variants leave the
 * caller's streams open, except copyInStringBuilder, which closes its input.
 */
package com.talbenor.utils.ioperations;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class StreamUtils {
    private static final String TAG = "STREAMUTILS";

    /**
     * Loops until read returns -1; neither stream is flushed or closed here.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024*64];
        int count;
        while ((count = in.read(buffer, 0, buffer.length)) >= 0) {
            out.write(buffer, 0, count);
        }
    }

    public static void copy(InputStream in, File out) throws IOException {
        byte[] buffer = new byte[1024*64];
        int count;
        // The FileOutputStream constructor creates the file or truncates an existing one.
        FileOutputStream fos = new FileOutputStream(out);
        while ((count = in.read(buffer, 0, buffer.length)) >= 0) {
            fos.write(buffer, 0, count);
        }
        fos.flush();
        close(fos);
    }

    /**
     * Bytes are decoded once, after all reads, with the default charset, so a multi-byte character
     * split across two reads decodes correctly. The input stream is closed on success.
     */
    public static String copyInStringBuilder(InputStream in) throws IOException {
        byte[] buffer = new byte[1024*64];
        int count;
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        while ((count = in.read(buffer, 0, buffer.length)) >= 0) {
            s.write(buffer, 0, count);
        }
        close(in);
        return s.toString();
    }

    public static void copyChannel(FileInputStream fis, FileOutputStream out) throws IOException {
        FileChannel inFC = fis.getChannel();
        FileChannel outFC = out.getChannel();
        // Writes at offset 0 of the destination, reading from the input channel's current
        // position, up to the input file's size in bytes.
        outFC.transferFrom(inFC, 0, inFC.size());
    }

    public static void copyChannel(FileInputStream fis, File out) throws IOException {
        // This method opens and closes the output stream; fis stays open for the caller.
        FileOutputStream out1 = new FileOutputStream(out);
        copyChannel(fis, out1);
        close(out1);
    }

    /**
     * Null is ignored, and an IOException is printed and logged but never rethrown, so callers
     * cannot tell whether the close succeeded.
     */
    public static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG,"ERROR cannot close the stream ");
            }
        }
    }
}
