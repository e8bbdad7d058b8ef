/*
 * Listens to the system's notification stream once the user has granted notification access. For
 * every posted or removed notification it gathers the package name, action titles, ticker text,
 * title, text and sub text into one string and logs it. Beyond logging, it only records in the
 * "config" preferences whether it is running: the flag isNotificationServiceOpen is set to true on
 * create and to false on destroy, so other code can check whether access is active.
 */
package com.drarono.eonreston.ui.help;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.drarono.eonreston.utils.LogUtil;

/**
 * 通知信息服务
 * 只有用户允许的情况下才能获取。
 */
public class NotificationService extends NotificationListenerService {
    private static final String TAG = NotificationService.class.getSimpleName();
    private SharedPreferences preferences;

    public NotificationService() {
        super();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Called for each notification the system posts while the listener is connected.
        String pakgeName = sbn.getPackageName();
        Notification notification = sbn.getNotification();
        StringBuilder buffer = new StringBuilder();
        StringBuilder title = new StringBuilder();
        // A notification may have no actions, so the loop runs only when the array exists.
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                buffer.append("action title:" + action.title + " ");
                title.append(action.title);
            }
        }
        String tickerText = null;
        // The ticker stays null, and is logged as "null", when none is set.
        if (notification.tickerText != null)
            tickerText = notification.tickerText.toString();

        // Title, text and sub text come from the notification's extras bundle. Any of them may be
        // absent and then logs as null.
        Bundle extras = notification.extras;
        String notificationTitle = extras.getString(Notification.EXTRA_TITLE);
        CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);

        buffer.append("tickerText:" + tickerText + " ");
        buffer.append("notificationTitle:" + notificationTitle + " ");
        buffer.append("notificationText:" + notificationText + " ");
        buffer.append("notificationSubText:" + notificationSubText + " ");
        LogUtil.showMsg(TAG + " onNotificationPosted notification:" + (notification == null)
                + " packageName:" + pakgeName + " info:" + buffer);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Builds the same summary as onNotificationPosted for a notification that was removed.
        String pakgeName = sbn.getPackageName();
        Notification notification = sbn.getNotification();
        StringBuilder buffer = new StringBuilder();
        if (notification.actions != null) {
            for (Notification.Action action : notification.actions) {
                buffer.append("action title:" + action.title + " ");
            }
        }
        String tickerText = null;
        if (notification.tickerText != null)
            tickerText = notification.tickerText.toString();

        Bundle extras = notification.extras;
        String notificationTitle = extras.getString(Notification.EXTRA_TITLE);
        CharSequence notificationText = extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence notificationSubText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);

        buffer.append("tickerText:" + tickerText + " ");
        buffer.append("notificationTitle:" + notificationTitle + " ");
        buffer.append("notificationText:" + notificationText + " ");
        buffer.append("notificationSubText:" + notificationSubText + " ");
        LogUtil.showMsg(TAG + " onNotificationRemoved notification:" + (notification == null)
                + " packageName:" + pakgeName + " info:" + buffer);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.showMsg(TAG + " onCreate---------");

        // commit writes at once, so the flag is saved by the time onCreate returns.
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("isNotificationServiceOpen", true).commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.showMsg(TAG + " onDestroy---------");
        // Cleared here so the saved flag follows the service's life.
        preferences.edit().putBoolean("isNotificationServiceOpen", false).commit();
    }

    @Override
    public int onStartCommand(Intent i, int f, int s) {
        LogUtil.showMsg(TAG + " onStartCommand---------");

        // Logs each start, then returns what the superclass returns.
        return super.onStartCommand(i, START_STICKY, s);
    }

}
