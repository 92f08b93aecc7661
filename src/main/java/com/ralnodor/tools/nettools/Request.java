/*
 * Holds one request's settings, which config builders fill and the connectors and NetStatusManager
 * read. The defaults are a GET over http with empty strings, no retries and 10000 ms timeouts.
 */
package com.ralnodor.tools.nettools;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

class Request {

    String requestMode = "http";
    /**
     * Held weakly so a queued request does not keep its context reachable. A cleared reference
     * makes NetStatusManager skip the request.
     */
    WeakReference<Context> context;
    NetCallBack back;

    String method = "GET";
    String url = "";
    String param = "";
    String dialogMessage = "";
    String cookie = "";
    String sslFilePath = "";
    HashMap<String, Object> headers;
    HashMap<String, Object> params;
    ArrayList<String> filePathList;
    String fileKey;

    int reTry = 0;
    int connectTimeout = 10000;
    int readTimeout = 10000;
    boolean isShowDownDialog = false;
    int notificationResId;
    boolean isDialogCancelable = true;
}
