/*
 * Streams a GET response straight to disk in 8 KB chunks and returns the saved path, which run
 * then hands to onSuccess. Progress goes through NotificationTools under an id taken from the
 * URL's hash, and end, which run calls on the main thread before the callback, cancels that same
 * id.
 */
package com.ralnodor.tools.nettools;

import com.ralnodor.tools.notificationtools.NotificationTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

/**
 * Mode "DOWNLOAD": a GET whose body is saved to the first path of filePathList, with its progress
 * in an ongoing notification when isShowDownDialog is set.
 */
class ConnectDownload extends ConnectHttp {

    @Override
    String connect() throws IOException, GeneralSecurityException {
        HttpURLConnection connection = open(request.url);
        String path = request.filePathList.get(0);
        String name = new File(path).getName();
        // This is -1 when the server sends no length, and the percent then stays at 0.
        int length = connection.getContentLength();
        int done = 0;
        // Starting at -1 makes the first chunk always post, even at 0%, and later posts happen
        // only when the percent changes.
        int shown = -1;
        byte[] buffer = new byte[8192];
        int read;
        try (InputStream in = response(connection); OutputStream out = new FileOutputStream(path)) {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // Long arithmetic keeps done * 100 from overflowing past about 21 MB; with length
                // 20000, done 8192 gives 40.
                int percent = length > 0 ? (int) (done * 100L / length) : 0;
                if (request.isShowDownDialog && percent != shown) {
                    shown = percent;
                    NotificationTools.getInstance(context).SendLockNotification(context, notificationId(), name, name,
                            percent + "%", request.notificationResId, true, length, done);
                }
            }
        }
        return path;
    }

    @Override
    void end() {
        if (request.isShowDownDialog) NotificationTools.getInstance(context).cancelNotification(notificationId());
    }

    private int notificationId() {
        return request.url.hashCode();
    }
}
