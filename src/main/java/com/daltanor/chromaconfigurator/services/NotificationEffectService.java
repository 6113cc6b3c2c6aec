/*
 * Listens for posted and removed notifications and turns the current ranking into a lighting
 * effect on the controller taken from the application object. Each callback hands the ranking map
 * to a handler on a background thread, and that handler is created in onListenerConnected, so
 * callbacks rely on the listener having connected first. On that thread the service reads the
 * active notifications in ranking order. It lights the top notification's color when at least one
 * is clearable and the interruption filter is ALL, and clears the effect otherwise. Colors come
 * first from a package prefix table, then from the notification itself, then default to green.
 */
package com.daltanor.chromaconfigurator.services;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.daltanor.chromaconfigurator.ChromaApplication;
import com.daltanor.chromaconfigurator.ths.LightingEventHandler;

import app.logging.AppLog;

import java.util.Map;

public class NotificationEffectService extends NotificationListenerService {

    private LightingEventHandler effectController;
    private Handler handler;


    /**
     * Any exception from startService is logged instead of thrown, so callers never see a failed
     * start.
     */
    public static void startNotificationService(Context context) {

        Intent service = new Intent(context, NotificationEffectService.class);

        try {
            context.startService(service);
        } catch (Exception e) {
            AppLog.log(e, "Could not start ThsService");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The controller is obtained from the application object rather than created here.
        effectController = ((ChromaApplication) getApplication()).getController();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn, RankingMap rankingMap) {
        scheduleUpdate(rankingMap);

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap, int reason) {
        scheduleUpdate(rankingMap);

    }

    @Override
    public void onListenerConnected() {

        // Each connection starts its own thread, and message code 0 carrying a ranking map is the
        // only message the handler acts on.
        HandlerThread handlerThread = new HandlerThread(NotificationEffectService.class.getName() + "-Handler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    RankingMap rankingMap = (RankingMap) msg.obj;
                    applyNotificationEffect(rankingMap);
                }
            }
        };
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // The next onListenerConnected starts a new handler thread.
        handler.getLooper().quitSafely();
    }

    @Override
    public void onInterruptionFilterChanged(int interruptionFilter) {
        super.onInterruptionFilterChanged(interruptionFilter);

    }

    /**
     * Only the ranking map is forwarded, never the single notification, because the handler
     * recomputes the effect from all active notifications.
     */
    private void scheduleUpdate(RankingMap rankingMap) {
        Message m = handler.obtainMessage(0, rankingMap);

        handler.sendMessage(m);
    }

    private void applyNotificationEffect(RankingMap rankingMap) {
        // Starts from the cleared state with green as the color, so a null or empty ranking, no
        // active notifications, or none clearable all end in onNotificationsCleared.
        boolean enableExplicitnotificationLights = false;
        int color = Color.GREEN;

        try {

            if (rankingMap != null && rankingMap.getOrderedKeys() != null && rankingMap.getOrderedKeys().length > 0) {

                StatusBarNotification[] activeNotifications = getActiveNotifications(rankingMap.getOrderedKeys());

                if (activeNotifications != null && activeNotifications.length > 0) {
                    boolean hasClearable = false;
                    for (StatusBarNotification notification : activeNotifications) {
                        if (notification.isClearable()) {
                            hasClearable = true;
                            break;
                        }
                    }

                    // Example: one clearable notification while Do Not Disturb allows only
                    // priority gives a filter other than ALL, so the lights are cleared.
                    enableExplicitnotificationLights = hasClearable && (getCurrentInterruptionFilter() == INTERRUPTION_FILTER_ALL);

                    if (enableExplicitnotificationLights) {
                        color = getNotificationColor(activeNotifications[0]);//has been ordered by RankingMap.getOrderedKeys()
                        // A color of 0 means neither the package table nor the notification
                        // supplied one.
                        if (color == 0) {
                            color = Color.GREEN;
                        }
                    }
                }
            }


            if (enableExplicitnotificationLights) {
                effectController.onNotificationArrives(color);
            } else {
                effectController.onNotificationsCleared();
            }
        } catch (SecurityException se) {
            AppLog.log(se, "ChromaApp doesn't have enough %s", "permissions to perform this action");

        } catch (Exception e) {
            AppLog.log(e, "Error during parseNotificationListForImportance");

        }
    }

    /**
     * A table key matches when, lowercased, it starts with the lowercased package name, and the
     * first match in HashMap iteration order wins. For example, "com.facebook" would match both
     * Facebook keys, and which one is chosen is not fixed. Parsing "25d366" in base 16 gives
     * 0x0025D366, whose top byte is zero.
     */
    public int getNotificationColor(StatusBarNotification sbn) {

        String packageName = sbn.getPackageName();
        int color = 0;

        if (!TextUtils.isEmpty(packageName)) {

            for (Map.Entry<String, String> kv : PackageColors.packageColors.entrySet()) {

                if (kv.getKey().toLowerCase().startsWith(packageName.toLowerCase())) {
                    AppLog.log("New %s notification !", kv.getKey());
                    color = (int) Long.parseLong(kv.getValue(), 16);
                    break;
                }
            }

        }

        // Falls back to the color the app set on its notification, which stays 0 when the app set
        // none.
        if (color == 0) {
            color = sbn.getNotification().color;
        }

        return color;
    }
}
