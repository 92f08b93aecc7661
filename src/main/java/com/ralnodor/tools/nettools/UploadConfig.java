/*
 * Builds one upload Request seeded with the shared NetConfig cookie, retry count and timeouts.
 * Chained setters fill in the rest, and start hands the request to ConnectUpload.
 */
package com.ralnodor.tools.nettools;

import android.content.Context;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadConfig {

    /**
     * Equals the UPLOAD case that NetStatusManager uses to pick ConnectUpload when it replays
     * requests.
     */
    static final String UPLOAD = "UPLOAD";
    private Request request;

    public UploadConfig() {
        request = new Request();
        request.requestMode = UPLOAD;
        request.cookie = NetConfig.cookie;
        request.reTry = NetConfig.reTry;
        request.connectTimeout = NetConfig.connectTimeout;
        request.readTimeout = NetConfig.readTimeout;
    }

    public UploadConfig doUpload(@NonNull String url, @NonNull String fileKey, HashMap<String, Object> params, @NonNull ArrayList<String> filePathList) {
        request.params = params;
        request.fileKey = fileKey;
        request.filePathList = filePathList;
        request.url = url;
        return this;
    }

    public UploadConfig headers(@NonNull HashMap<String, Object> headers) {
        request.headers = headers;
        return this;
    }

    public UploadConfig showLoadingDialog(@NonNull String message) {
        request.dialogMessage = message;
        return this;
    }

    /**
     * Call doUpload first: url starts as an empty string, so start throws without it. The context
     * is held only weakly, and calling start again sends the same Request object.
     */
    public void start(Context context, NetCallBack back) {
        if (request.url == null || request.url.length() == 0) {
            throw new IllegalArgumentException("url can't be null");
        }
        request.context = new WeakReference<>(context);
        request.back = back;
        new ConnectUpload().init(request);
    }
}
