/*
 * On device boot, reads the set of uid strings saved under "notificationsv" and re-commits each
 * one through AlarmReceiver with its counters reset, because a reboot clears scheduled alarms.
 */
package jp.jalretra.altera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Set;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String appid = "jp.jalretra.altera";

    private static final String notificationSaveKey = "notificationsv";

    /**
     * This file is named after the app id alone and is not AlarmReceiver's file, which holds the
     * per-uid definitions.
     */
    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(appid, Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Set<String> uids = null;

            synchronized (AlarmReceiver.class) {
                SharedPreferences prefs = getPref(context);
                uids = prefs.getStringSet(notificationSaveKey, null);
            }

            if (uids != null) {
                AlarmReceiver.commitLocalNotification(context, uids);
            }
        }
    }

}
