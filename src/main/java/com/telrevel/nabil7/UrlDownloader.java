/*
 * Copies a URL's body into a sibling ".tmp" file and moves it onto the destination only after the
 * whole body has been read. One static call opens the connection and rejects HTTP statuses of 400
 * and above and any listed MIME type. It then gives the listener the content length and streams
 * the body in 8 KB reads, calling the listener after each interval of bytes; a true answer stops
 * the copy. Every exit before the final rename, including that stop, deletes the temporary file,
 * so the destination keeps either its old content or the full new body.
 */
package com.telrevel.nabil7;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies the content of a URL into a local file, reporting progress to a listener that may stop it.
 */
final class UrlDownloader {

    /**
     * The calls are made synchronously on the caller's thread. setContentLength comes once before
     * the copy, getProgressInterval is read once, and onProgress returning true ends the download
     * without moving the file.
     */
    interface Listener {
        int getProgressInterval();

        boolean onProgress(long copiedBytes);

        void setContentLength(long contentLength);
    }

    private UrlDownloader() {
    }

    static void download(String fromUri, File destFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        URLConnection connection = new URL(fromUri).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        HttpURLConnection http = null;
        if (connection instanceof HttpURLConnection) {
            http = (HttpURLConnection) connection;
            http.setInstanceFollowRedirects(true);
        }
        File tempFile = new File(destFile.getPath() + ".tmp");
        InputStream in = null;
        OutputStream out = null;
        boolean done = false;
        try {
            if (http != null) {
                int status = http.getResponseCode();
                if (status >= 400) {
                    throw new IOException("HTTP error " + status + " for " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            // Parameters such as charset are cut off and the type is lowercased before the lookup,
            // so "Text/HTML; charset=utf-8" becomes "text/html"; the collection must therefore
            // hold lowercase types.
            if ((contentType != null) && (unacceptableMimeTypes != null)) {
                int semicolon = contentType.indexOf(';');
                String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // URLConnection reports -1 here when the length is unknown, and the listener receives
            // that value as it is.
            listener.setContentLength(connection.getContentLength());

            in = connection.getInputStream();
            out = new FileOutputStream(tempFile);
            byte[] buffer = new byte[8192];
            int interval = listener.getProgressInterval();
            long copied = 0;
            // The first report comes once at least interval bytes are copied, and each later one
            // at least interval bytes past the previous report. With interval 1000 and full
            // 8192-byte reads, reports come at 8192 (next threshold 9192), then 16384; with 0, a
            // report follows every read.
            long nextProgress = interval;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                copied += count;
                if (copied >= nextProgress) {
                    nextProgress = copied + interval;
                    if (listener.onProgress(copied)) {
                        // Returning leaves done false, so the finally block closes both streams
                        // and deletes the partial temporary file.
                        return;
                    }
                }
            }
            // Closing before the rename flushes the data, and clearing out keeps the finally block
            // from closing the stream a second time.
            out.close();
            out = null;
            // renameTo is not guaranteed to replace an existing file on every platform, so the old
            // destination is removed first.
            if (destFile.exists() && !destFile.delete()) {
                throw new IOException("Unable to replace " + destFile);
            }
            if (!tempFile.renameTo(destFile)) {
                throw new IOException("Unable to move download to " + destFile);
            }
            done = true;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    // The temporary file is deleted below anyway.
                }
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // Nothing more is read from it.
                }
            }
            if (http != null) {
                http.disconnect();
            }
            // done is set only after a successful rename, so an error, a stop by the listener or a
            // failed move all drop the temporary file.
            if (!done) {
                tempFile.delete();
            }
        }
    }
}
