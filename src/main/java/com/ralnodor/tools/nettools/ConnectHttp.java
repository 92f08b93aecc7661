/*
 * Runs one request on a worker thread with a retry loop and hands the result back on the main
 * thread. init always runs on the main looper, re-posting itself when called elsewhere. With no
 * connected network it parks the request in NetStatusManager; otherwise it shows the optional
 * dialog and starts a thread running run. Subclasses change the wire format by overriding connect
 * or open, reuse response, body and copy, and use end as their hook before the callback.
 */
package com.ralnodor.tools.nettools;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * Runs a request off the main thread, or queues it in NetStatusManager while there is no network.
 * Mode "http": GET with param as the query, POST with param as a form-encoded body.
 */
class ConnectHttp {

    /**
     * init sets these before run starts, and the worker thread and the posted result task both
     * read them.
     */
    Request request;
    Context context;
    private ProgressDialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());

    void init(Request request) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Replays come from the network callback's thread; the dialog needs the main thread.
            handler.post(() -> init(request));
            return;
        }
        this.request = request;
        context = request.context.get();
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            NetStatusManager.getInstance(context).addRequest(request);
            return;
        }
        if (!request.dialogMessage.isEmpty()) {
            dialog = new ProgressDialog(context);
            dialog.setMessage(request.dialogMessage);
            dialog.setCancelable(request.isDialogCancelable);
            dialog.show();
        }
        // Each request gets a new thread, and no pool limits how many run at once.
        new Thread(this::run).start();
    }

    private void run() {
        String result = null;
        String error = null;
        // With reTry 1 there are two attempts at most, stopping at the first non-null result;
        // error keeps only the last failure's text, and a negative reTry runs no attempt, so
        // onFailure gets null.
        for (int i = 0; i <= request.reTry && result == null; i++) {
            try {
                result = connect();
            } catch (IOException | GeneralSecurityException e) {
                error = e.toString();
            }
        }
        // The lambda can only capture effectively final locals, hence these final copies.
        String body = result;
        String message = error;
        handler.post(() -> {
            if (dialog != null) dialog.dismiss();
            end();
            if (body != null) request.back.onSuccess(body);
            else request.back.onFailure(message);
        });
    }

    /**
     * Called on the main thread once the request has ended, before the callback.
     */
    void end() {
    }

    String connect() throws IOException, GeneralSecurityException {
        boolean get = "GET".equalsIgnoreCase(request.method);
        String url = request.url;
        if (get && !request.param.isEmpty()) url += (url.contains("?") ? "&" : "?") + request.param;
        HttpURLConnection connection = open(url);
        connection.setRequestMethod(request.method);
        if (!get) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // param is written as the raw form body, so it must already be form-encoded.
            connection.getOutputStream().write(request.param.getBytes("UTF-8"));
        }
        return body(connection);
    }

    HttpURLConnection open(String url) throws IOException, GeneralSecurityException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(request.connectTimeout);
        connection.setReadTimeout(request.readTimeout);
        // Header values go through String.valueOf, so 42 is sent as "42".
        if (request.headers != null) {
            for (Map.Entry<String, Object> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
            }
        }
        if (!request.cookie.isEmpty()) connection.setRequestProperty("Cookie", request.cookie);
        return connection;
    }

    /**
     * The response body; a status of 400 or more fails the attempt.
     */
    static InputStream response(HttpURLConnection connection) throws IOException {
        // Reading the status sends the request and waits for the headers; the IOException makes
        // run count the attempt as failed and try again.
        int code = connection.getResponseCode();
        if (code >= 400) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        return connection.getInputStream();
    }

    static String body(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(response(connection), body);
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return body.toString("UTF-8");
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
        // Only the input is closed, and only after a full read; the caller owns out.
        in.close();
    }
}
