package com.telrevel.nabil7;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: to be written (issue 5)
final class UrlDownloader {

    interface Listener {
        int getProgressInterval();

        boolean onProgress(long copiedBytes);

        void setContentLength(long contentLength);
    }

    static void download(String fromUri, File destFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        throw new IOException("not written yet");
    }
}
