/*
 * Builds a multipart body by hand on the connection's output stream: one text part per params
 * entry, one part per file, then the closing delimiter, and returns the response through body. It
 * takes headers, cookie and timeouts from open but ignores method and param.
 */
package com.ralnodor.tools.nettools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;

/**
 * Mode "UPLOAD": a multipart/form-data POST of params as text fields and each file as a part
 * named fileKey.
 */
class ConnectUpload extends ConnectHttp {

    @Override
    String connect() throws IOException, GeneralSecurityException {
        // A random UUID as boundary makes a clash with file bytes unlikely.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = open(request.url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        // A null params map just sends no text fields; values go through string concatenation, so
        // 2 becomes "2".
        if (request.params != null) {
            for (Map.Entry<String, Object> param : request.params.entrySet()) {
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n");
            }
        }
        for (String path : request.filePathList) {
            File file = new File(path);
            write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + request.fileKey
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            copy(new FileInputStream(file), out);
            write(out, "\r\n");
        }
        // The trailing -- after the boundary marks the end of the body.
        write(out, "--" + boundary + "--\r\n");
        return body(connection);
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
