/*
 * Posts, updates and cancels notifications keyed by an int appId through one shared
 * NotificationManager. Both send paths build a NotificationCompat notification. From API 26 each
 * appId gets its own channel, whose id is the package name followed by the appId; before that
 * channel is created, other channels with no active notification are deleted. The lock path posts
 * an ongoing notification with an optional progress bar. The unlock path posts an auto-cancelling
 * one with vibration, sound and an optional activity to open. Posting again with the same appId
 * replaces the shown notification, and cancelNotification removes it.
 */
package com.ralnodor.tools.notificationtools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息顶部提示类
 */
public class NotificationTools {
    private NotificationManager mNotificationManager;
    private static NotificationTools mNotificationTools;

    /**
     * Only the first call's context is used to fetch the NotificationManager. Later calls return
     * that instance and ignore their context.
     */
    public static NotificationTools getInstance(Context context) {
        if (mNotificationTools == null) {
            mNotificationTools = new NotificationTools(context);
        }
        return mNotificationTools;
    }

    private NotificationTools(Context context) {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    /**
     * Posts without a progress bar. Here resId comes before content, while the full overload takes
     * it after content.
     */
    public void SendLockNotification(Context context, int appId, String ticker, String title, int resId, String content) {
        SendLockNotification(context, appId, ticker, title, content, resId, false, 0, 0);
    }

    /**
     * 发送锁屏通知
     *
     * @param ticker          状态栏显示的提示
     * @param title           标题
     * @param content         内容
     * @param resId           小图标
     */
    public void SendLockNotification(Context context, int appId, String ticker, String title, String content, int resId, boolean isShowProgress, int max, int progress) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setSmallIcon(resId);// 设置通知小ICON
        notification.setContentTitle(title);// 设置通知标题
        notification.setTicker(ticker);// 状态栏显示标题
        notification.setContentText(content);// 设置通内容
        notification.setDefaults(Notification.DEFAULT_LIGHTS);// 默认闪光灯
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id joins the package name and the appId with no separator: package a.b
            // with appId 7 gives a.b7.
            NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName() + appId, "通知",
                    NotificationManager.IMPORTANCE_HIGH);
            notification.setChannelId(context.getPackageName() + appId);
            // Deletes each channel other than this appId's one that has no active notification.
            deleteNoNumberNotification(mNotificationManager, context.getPackageName() + appId);
            // Runs after the cleanup, which skips this id, so the channel for this appId survives.
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        if (isShowProgress) {
            // Draws a determinate bar: max 100 with progress 40 shows 40 percent. Sending again
            // with the same appId updates the bar in place.
            notification.setProgress(max, progress, false);
        }
        notification.setAutoCancel(false);// 设置自动清除
        // An ongoing notification stays until cancelNotification is called with the same appId.
        notification.setOngoing(true);// 设置常驻
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, new Intent(),
                PendingIntent.FLAG_ONE_SHOT);
        notification.setContentIntent(pendingIntent);// 添加跳转
        mNotificationManager.notify(appId, notification.build());// 开始提示
    }

    /**
     * 发送
     *
     * @param ticker      状态栏显示的提示
     * @param title       标题
     * @param content     内容
     */
    public void SendUnLockNotification(Context context, int appId, String ticker, String title, String content, int resId) {
        SendUnLockNotification(context, appId, true, true, ticker, title, content, resId, null, null);
    }

    public void SendUnLockNotification(Context context, int appId, boolean isVibrate, boolean isSound, String ticker, String title, String content, int resId) {
        SendUnLockNotification(context, appId, isVibrate, isSound, ticker, title, content, resId, null, null);
    }

    public void SendUnLockNotification(Context context, int appId, String ticker, String title, String content, int resId,
                                       String className) {
        SendUnLockNotification(context, appId, true, true, ticker, title, content, resId, className, null);
    }

    public void SendUnLockNotification(Context context, int appId, boolean isVibrate, boolean isSound, String ticker,
                                       String title, String content, int resId, String className) {
        SendUnLockNotification(context, appId, isVibrate, isSound, ticker, title, content, resId, className, null);
    }

    /**
     * 发送解锁通知
     *
     * @param ticker         状态栏显示的提示
     * @param title          标题
     * @param content        内容
     * @param className      目标Activity相对包路径的classname
     */
    public void SendUnLockNotification(Context context, int appId, boolean isVibrate, boolean isSound, String ticker,
                                       String title, String content, int resId, String className, HashMap<String, String> param) {
        // 记得把要跳转的Activity的launchMode设置成singleTask
        // Full variant; the shorter overloads pass null for className and param, and true for
        // vibration and sound where not given.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setSmallIcon(resId);// 设置通知小ICON
        notification.setContentTitle(title);// 设置通知标题
        notification.setTicker(ticker);// 状态栏显示标题
        notification.setContentText(content);// 设置通内容
        // Tapping removes this notification, unlike the ongoing lock notification.
        notification.setAutoCancel(true);// 设置自动清楚
        notification.setDefaults(Notification.DEFAULT_LIGHTS);// 默认闪光灯
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(context.getPackageName() + appId, "通知",
                    NotificationManager.IMPORTANCE_HIGH);
            notification.setChannelId(context.getPackageName() + appId);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(isVibrate);
            // The pattern alternates wait and vibrate times in milliseconds: wait 200, vibrate
            // 200, wait 200, vibrate 200.
            notificationChannel.setVibrationPattern(new long[]{200, 200, 200, 200});
            if (isSound)
                notificationChannel.setSound(RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            else
                notificationChannel.setSound(null, null);
            deleteNoNumberNotification(mNotificationManager, context.getPackageName() + appId);
            // Channel settings take effect when a channel is first created. Creating a channel
            // whose id already exists leaves its sound and vibration as they were, so later
            // isVibrate or isSound values for the same appId do not change them.
            mNotificationManager.createNotificationChannel(notificationChannel);
        } else {
            // Before API 26, sound and vibration are set on the notification itself. setDefaults
            // above only asks for lights, so these calls add sound and vibration.
            if (isVibrate)
                notification.setVibrate(new long[]{200, 200, 200, 200});
            if (isSound)
                notification.setSound(RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (className != null) {
            Intent appIntent = new Intent(Intent.ACTION_MAIN);// 跳转启动Activity
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);// 添加的类别
            // className is relative to the package name: className ui.Main in package a.b targets
            // a.b.ui.Main.
            appIntent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + "." + className));
            appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            if (param != null) {
                for (Map.Entry<String, String> p : param.entrySet()) {
                    appIntent.putExtra(p.getKey(), p.getValue());
                }
            }

            // Request code 0 with FLAG_UPDATE_CURRENT means a later send whose intent differs only
            // in extras updates the existing PendingIntent. Older notifications then open with the
            // newest extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pendingIntent);// 添加跳转
        } else {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, new Intent(),
                    PendingIntent.FLAG_ONE_SHOT);
            notification.setContentIntent(pendingIntent);// 添加跳转
        }
        mNotificationManager.notify(appId, notification.build());// 开始提示
    }

    /**
     * Removes each of the app's channels, except newChannelId, that currently shows no
     * notification. Example: with channel a.b1 holding one active notification, a.b2 holding none,
     * and new id a.b3, a.b2 is deleted and a.b1 is kept. A channel with an empty id gets a count
     * of -1, which is not zero, so it is kept.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void deleteNoNumberNotification(NotificationManager nm,
                                            String newChannelId) {
        List<NotificationChannel> notificationChannels = nm
                .getNotificationChannels();
        if (notificationChannels != null && notificationChannels.size() != 0) {
            for (NotificationChannel c : notificationChannels) {
                if (c.getId() != null && !c.getId().equals(newChannelId)) {
                    int notificationNumbers = getNotificationNumbers(nm,
                            c.getId());
                    if (notificationNumbers == 0)
                        nm.deleteNotificationChannel(c.getId());
                }
            }
        }
    }

    /**
     * 获取指定状态栏通知指定渠道的通知数量
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private int getNotificationNumbers(NotificationManager mNotificationManager, String channelId) {
        // Counts this app's active notifications whose channel id equals channelId. Returns -1
        // when the manager is null or the id is empty, and deleteNoNumberNotification treats that
        // as non-zero.
        if (mNotificationManager != null && !TextUtils.isEmpty(channelId)) {
            int numbers = 0;
            for (StatusBarNotification item : mNotificationManager.getActiveNotifications()) {
                Notification notification = item.getNotification();
                if (notification != null) {
                    if (channelId.equals(notification.getChannelId())) {
                        numbers++;
                    }
                }
            }
            return numbers;
        }
        return -1;
    }

    /**
     * 取消通知
     */
    public void cancelNotification(int appId) {
        // Removes the notification posted with appId, including an ongoing one. Its channel stays
        // until a later send's cleanup deletes it as empty.
        mNotificationManager.cancel(appId);
    }
}
