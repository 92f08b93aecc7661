/*
 * Queues requests that are waiting for a network and replays them when connectivity returns. The
 * first getInstance call registers one listener, chosen by API level: a connectivity broadcast
 * receiver below 21, a callback on a request for any network up to 27, and the default-network
 * callback from 28. addRequest queues work and skips duplicates. When the listener fires,
 * handleRequest passes each queued request whose context is still alive to the connector for its
 * requestMode, then empties the queue. The queue, the instance and both listeners are static, so
 * all callers share them.
 */
package com.ralnodor.tools.nettools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;

class NetStatusManager {

    private static ArrayList<Request> requestTask = new ArrayList<>();
    private static NetStatusManager netStatusManager;

    /**
     * Uses the application context so the registered listener does not hold on to the caller's
     * context. Registration runs only while netStatusManager is null, so later calls reuse the
     * first listener.
     */
    static NetStatusManager getInstance(Context context) {
        if (netStatusManager == null) {
            Context application = context.getApplicationContext();
            ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                application.registerReceiver(netWorkStateReceiver, intentFilter);//系统广播
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
            } else {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
            netStatusManager = new NetStatusManager();
        }
        return netStatusManager;
    }

    /**
     * A request counts as a duplicate when a queued entry has the same live context, an equal url
     * and an equal param string. For example, queuing the same activity, url and param twice keeps
     * only the first. Entries whose context was collected never match, so they never block new
     * ones.
     */
    void addRequest(Request request) {
        for (Request r : requestTask) {
            if (r.context.get() != null && r.context.get().equals(
                    request.context.get())
                    && r.url.equals(request.url)
                    && r.param.equals(request.param)) {
                return;
            }
        }
        requestTask.add(request);
    }

    private static void handleRequest() {
        for (Request request : requestTask) {
            // Requests whose context was collected are skipped here, but the clear below still
            // removes them.
            if (request.context.get() == null) continue;
            // A mode other than these four strings matches no case and is dropped with no
            // connector. UploadConfig sets the UPLOAD value.
            switch (request.requestMode) {
                case "http":
                    new ConnectHttp().init(request);
                    break;
                case "https":
                    new ConnectHttps().init(request);
                    break;
                case "UPLOAD":
                    new ConnectUpload().init(request);
                    break;
                case "DOWNLOAD":
                    new ConnectDownload().init(request);
                    break;
            }
        }
        // Runs after the loop, so each queued request is handed off at most once per connectivity
        // event. A request that must run again has to be queued again.
        requestTask.clear();
    }

    private static BroadcastReceiver netWorkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connMgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no connectivity service, nothing is replayed and the queue is kept for a later
            // event.
            if (connMgr == null) {
                return;
            }
            //WIFI网络状态
            NetworkInfo wifiNetworkInfo = connMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            //移动网络状态
            NetworkInfo mobileNetworkInfo = connMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // A replay happens when Wi-Fi or mobile info exists (a device may lack either radio)
            // and one of them is connected.
            if (wifiNetworkInfo != null || mobileNetworkInfo != null) {
                //移动网络是否打开
                boolean isMobileNetConnected = mobileNetworkInfo != null && mobileNetworkInfo
                        .isConnected();
                //WIFI是否打开
                boolean isWifiConnected = wifiNetworkInfo != null && wifiNetworkInfo
                        .isConnected();
                if (isWifiConnected || isMobileNetConnected) {
                    handleRequest();
                }
            }
        }
    };

    /**
     * 实时监听网络状态
     */
    // Left null below API 21, where NetworkCallback does not exist and only the receiver is used.
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static ConnectivityManager.NetworkCallback networkCallback = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? null : new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            // Replays the queue each time a matching network becomes available.
            handleRequest();
        }
    };
}
