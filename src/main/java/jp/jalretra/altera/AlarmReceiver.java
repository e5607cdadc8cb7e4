/*
 * Schedules and shows local notifications through AlarmManager broadcasts, storing each
 * notification's data in SharedPreferences under keys made of a base name plus a numeric uid.
 * commitLocalNotificationOne copies a saved definition (keys prefixed "notificationsv") into
 * working keys, then sets an exact wake-up alarm whose broadcast carries COMMAND_NOTICE and the
 * uid. onReceive hands the intent to noticeOne, which takes the next of datacount message slots in
 * rotation, plays an optional sound file and posts the notification. For weekly items it also
 * saves a time one week later and reschedules. Sound playback chains COMMAND_LOOP alarms until
 * execcount reaches datacount, and while a COMMAND_NONE broadcast has set the process-wide active
 * flag, notices are skipped.
 */
package jp.jalretra.altera;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * These values travel in the ID_COM extra. A broadcast without that extra reads as 0, which is
     * COMMAND_NONE.
     */
    public static int COMMAND_NONE = 0;
    public static int COMMAND_NOTICE = 1;
    public static int COMMAND_LOOP = 2;

    public static int UID_MASK_APP_EXT = 0x8000;
    /**
     * This bit is ORed into the uid to give loop alarms their own PendingIntent request code, so
     * they do not replace the main alarm. For example, uid 3 becomes 0x4003, which is 16387.
     */
    public static int UID_MASK_LOOP = 0x4000;

    private static int logflag = 0;

    public static final String ID_ALARM_RECEIVER_ARG = "AlarmReceiverArg";
    public static final String ID_UID = "uid";
    public static final String ID_DATACOUNT = "datacount";
    public static final String ID_WEEK = "week";
    public static final String ID_TIME = "time";
    public static final String ID_BODY = "body";
    public static final String ID_TITLE = "title";
    public static final String ID_DURATION = "duration";
    public static final String ID_ACTIVATE = "activate";
    public static final String ID_COM = "com";
    public static final String ID_SOUND = "soundpath";
    public static final String ID_WORK = "work";
    public static final String ID_EXECCOUNT = "execcount";
    public static final String ID_ACTIVEFLAG = "activeflag";
    public static final String ID_LOGFLAG = "logflag";
    public static final String ID_REPEAT = "repeat";

    /**
     * Writes to logcat under the tag "smash" only while logflag is non-zero.
     */
    private static void addLog(Context context, String str) {
        if (logflag != 0)
            Log.d("smash", str);
    }

    private static final int ALARM_NOTIFICATION_CALL_LOOP_MAX = 5;
    private static final String appid = "jp.jalretra.altera";

    /**
     * This is the prefix of the saved definition keys. For uid 7 the title of slot 0 is
     * "notificationsv7title0" and the time is "notificationsv7_time". The working copies are named
     * base, then slot, then uid, e.g. "title07".
     */
    private static final String notificationSaveKey = "notificationsv";
    private static final String notificationKey = "notification";
    /**
     * This counter goes up by one on every posted notice.
     */
    private static final String notificationIdKey = notificationKey + "id";

    /**
     * Each raw uid gets its own channel, whose id is this prefix followed by the uid.
     */
    public final static String channelid = appid + ".channel.";

    /**
     * This flag is held only in memory, so it returns to 0 when the process restarts.
     */
    private static int isApplicationActive = 0;

    /**
     * All static helpers here share this one file. BootCompletedReceiver reads its uid set from a
     * differently named file.
     */
    public static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(appid + "_alarm_17A7FD99E23A377F4613E85F348C6992",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public static void setupExactAlarmSetting(Context context) {
        if (hasExactAlarm(context) == false) {
            showExactAlarmSetting(context);
        }
    }

    /**
     * Cancels both alarms of each uid, then wipes this whole preference file, including saved
     * definitions and the notification id counter.
     */
    public static void clearLocalNotificationAll(Context context, Set<String> uids) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (uids != null) {
            for (String val : uids) {
                // Cancel both the looping alarm and the normal alarm of this uid
                for (int loop = 0; loop < 2; loop++) {
                    try {
                        // A uid that is not a number breaks out of the inner loop, which skips
                        // only that uid. PendingIntent matching ignores extras, so an intent
                        // without extras still matches the scheduled one.
                        int uid = Integer.parseInt(val);
                        if (loop == 0)
                            uid |= UID_MASK_LOOP;

                        Intent intent = new Intent(context, AlarmReceiver.class);
                        am.cancel(PendingIntent.getBroadcast(context, uid, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
                    } catch (Exception e) {
                        break;
                    }
                }
            }
        }

        // This takes the same class lock as commitLocalNotificationOne and BootCompletedReceiver.
        // commit writes to disk before it returns.
        synchronized (AlarmReceiver.class) {
            SharedPreferences prefs = getPref(context);
            prefs.edit().clear().commit();
        }
    }

    /**
     * Sets a one-shot exact alarm msec from now that carries COMMAND_LOOP and uid|0x4000. A
     * duration of 5000 fires 5 s later. It returns silently without notification permission, and
     * it relies on the caller having checked exact-alarm permission.
     */
    private static void setAlarmInternalWithDelay(Context context, int uid, long msec) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (hasPermissionPostNotification(context) == false) {
            return;
        }

        Intent param = new Intent(context, AlarmReceiver.class);
        Bundle d = new Bundle();
        uid |= UID_MASK_LOOP;
        d.putInt(ID_COM, COMMAND_LOOP);
        d.putInt(ID_UID, uid);
        long next = new Date().getTime() + msec;
        param.putExtras(d);

        // FLAG_UPDATE_CURRENT reuses any pending intent with the same request code and replaces
        // its extras.
        PendingIntent pending = PendingIntent.getBroadcast(context, uid, param,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // RTC_WAKEUP takes wall-clock epoch milliseconds.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, pending);
    }

    /**
     * Returns epoch milliseconds, the same time base that RTC_WAKEUP and the saved times use.
     */
    public static long getNowUTCmsec() {
        return Instant.now().toEpochMilli();
    }

    /**
     * The loop argument decides whether a weekly item is rescheduled. A COMMAND_LOOP broadcast
     * clears it, so replayed slots never reschedule the weekly alarm.
     */
    private void noticeOne(Context context, Intent intent, boolean loop) {
        if (hasPermissionPostNotification(context) == false) {
            return;
        }
        if (hasExactAlarm(context) == false) {
            return;
        }

        addLog(context, "noticeOne");
        Bundle b = intent.getExtras();
        int command = b.getInt(ID_COM);
        if (command == COMMAND_NONE) {
            int flag = b.getInt(ID_ACTIVATE);
            addLog(context, "set activeflag " + flag);
            setApplicationActive(flag);
            return;
        }

        if (command == COMMAND_LOOP) {
            addLog(context, "loop");
            loop = false;
        } else {
            addLog(context, "normal");
        }

        // This check comes after the COMMAND_NONE branch so that an activation change is still
        // applied while notices are skipped.
        if (getApplicationActive() != 0) {
            addLog(context, "skip: activeflag");
            return;
        }

        int uid = b.getInt(ID_UID);
        // Removing the loop bit lets both kinds of alarm read the same working keys.
        int raw_uid = uid & (~UID_MASK_LOOP);

        int datacount = getValue(context, ID_DATACOUNT, raw_uid);
        int execcount = getValue(context, ID_EXECCOUNT, raw_uid);

        // A datacount of 0 means nothing has been committed for this uid, or the file was cleared.
        // The check also keeps the modulo below from dividing by zero.
        if (datacount == 0) {
            return;
        }

        int week = getValue(context, ID_WEEK, raw_uid);

        long time = getValueLong(context, ID_TIME, raw_uid);

        // The slot index is read and the next one stored before use. With datacount 3, successive
        // calls use slots 0, 1, 2, 0, and so on.
        int round = getValue(context, ID_WORK, raw_uid);
        setValue(context, ID_WORK, raw_uid, (round + 1) % datacount);

        addLog(context, "round ofs = " + round);
        addLog(context, "datacount = " + datacount);

        String _title = getValueString(context, ID_TITLE + round, raw_uid);
        String _body = getValueString(context, ID_BODY + round, raw_uid);
        int _duration = getValue(context, ID_DURATION + round, raw_uid);
        addLog(context, "duration = " + _duration);
        addLog(context, "get ID_BODY uid = " + raw_uid + " ofs = " + round + " body = " + _body);
        String soundpath = getValueString(context, ID_SOUND + round, raw_uid);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelName = context.getString(R.string.app_name);

        NotificationChannel channel2 = new NotificationChannel(
                channelid + raw_uid,
                channelName,
                NotificationManager.IMPORTANCE_HIGH);

        channel2.setDescription(context.getResources().getString(R.string.app_name));
        channel2.enableVibration(true);
        channel2.enableLights(true);

        // An empty path gives a File that does not exist, so the sound branch is skipped.
        File file = new File(soundpath);

        if (file.exists()) {
            addLog(context, "soundfile exists " + soundpath);
            Uri uri = Uri.fromFile(file);

            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            try {
                // If anything here throws, including a null player returned by create, the catch
                // skips the execcount update and the loop alarm.
                MediaPlayer mp = MediaPlayer.create(context, uri);
                mp.setAudioAttributes(aa);
                mp.setOnCompletionListener(MediaPlayer::release);
                addLog(context, "android.media.MediaPlayer start " + soundpath + " duration = "
                        + _duration);
                mp.start();
                addLog(context, "setAlarmInternalWithDelay called");
                // execcount counts the plays in the current chain. With datacount 3, the first
                // notice sets 1 and schedules a loop alarm after _duration, the second sets 2, and
                // the third reaches 3, resets it to 0 and schedules nothing more.
                execcount++;

                addLog(context, "setAlarmInternalWithDelay execcount = " + execcount);
                setValue(context, ID_EXECCOUNT, raw_uid, execcount);

                if (execcount < datacount) {
                    setAlarmInternalWithDelay(context, raw_uid, _duration);
                } else {
                    // clear execcount
                    setValue(context, ID_EXECCOUNT, raw_uid, 0);
                }
            } catch (Exception er) {
                addLog(context, "android.media.MediaPlayer exception  " + er.toString());
            }
        } else {
            addLog(context, "soundfile not exists " + soundpath);
        }

        // The channel is deleted and created again because a channel's importance, vibration and
        // lights settings cannot be changed once it exists.
        nm.deleteNotificationChannel(channelid + raw_uid);
        nm.createNotificationChannel(channel2);

        Intent intent2 = new Intent(context, alteraActivity.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent2.putExtra(ID_ALARM_RECEIVER_ARG, String.valueOf(raw_uid));

        // Request code 0 is shared by every notice, so with FLAG_UPDATE_CURRENT the uid extra
        // always holds the most recent uid.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent2,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Notification.Builder builder = new Notification.Builder(context, channelid + raw_uid);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notice_l));

        builder.setSmallIcon(R.drawable.ic_notice)
                .setContentTitle(_title)
                .setContentText(_body).setContentIntent(contentIntent)
                .setTimeoutAfter(_duration)
                .setPriority(Notification.PRIORITY_HIGH).setSound(null)
                .setAutoCancel(true);

        SharedPreferences prefs = getPref(context);
        int notificationid = prefs.getInt(notificationIdKey, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(notificationIdKey, notificationid);
        editor.commit();

        addLog(context, "** notification id = " + notificationid);

        addLog(context, "notificationManager.notify " + raw_uid);

        // notify always uses id 0, so each new notice replaces the one shown before.
        nm.notify(0, builder.build());

        // week defaults to -1, so only items saved with a positive week repeat. 7*24*60*60*1000 is
        // 604,800,000, which fits in an int, so the product does not overflow before it is
        // widened.
        if (loop && week > 0) {
            long notificationIntervalMSec = 7 * 24 * 60 * 60 * 1000;

            long next = time + notificationIntervalMSec;
            addLog(context, "*** re-set next timer " + Long.toHexString(next));

            synchronized (AlarmReceiver.class) {
                SharedPreferences prefs2 = getPref(context);
                SharedPreferences.Editor editor2 = prefs2.edit();
                // The new time is written to the saved definition, which
                // commitLocalNotificationOne then copies into the working keys. refCountReset
                // false keeps the rotation position and execcount.
                editor2.putLong(notificationSaveKey + raw_uid + '_' + ID_TIME, next);
                editor2.commit();
            }

            commitLocalNotificationOne(context, raw_uid, false);
        }
    }

    /**
     * Keys are the base name followed by the uid. Missing keys read as "", 0 and 0L.
     */
    public static String getValueString(Context context, String key, int uid) {
        return getPref(context).getString(key + uid, "");
    }

    public static int getValue(Context context, String key, int uid) {
        return getPref(context).getInt(key + uid, 0);
    }

    public static long getValueLong(Context context, String key, int uid) {
        return getPref(context).getLong(key + uid, 0);
    }

    /**
     * Each setter makes its own synchronous commit, so one definition copy makes several disk
     * writes.
     */
    public static void setValue(Context context, String key, int uid, int value) {
        SharedPreferences sp = getPref(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key + uid, value);
        editor.commit();
    }

    public static void setValueLong(Context context, String key, int uid, long value) {
        SharedPreferences sp = getPref(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key + uid, value);
        editor.commit();
    }

    public static void setValueString(Context context, String key, int uid, String value) {
        SharedPreferences sp = getPref(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key + uid, value);
        editor.commit();
    }

    /**
     * Static synchronized methods lock the class, the same monitor as the synchronized
     * (AlarmReceiver.class) blocks.
     */
    synchronized private static void setApplicationActive(int flag) {
        isApplicationActive = flag;
    }

    synchronized private static int getApplicationActive() {
        return isApplicationActive;
    }

    /**
     * Returns false when the saved int under "notificationsv"+uid is 0 or missing. Otherwise it
     * copies the saved definition and returns true, even when missing permissions mean no alarm is
     * set. The snapshot is read under the class lock, and the copy is written outside it.
     */
    public static boolean commitLocalNotificationOne(Context context, int uid, boolean refCountReset) {
        int _datacount;
        long time;
        int week;
        String[] titlev;
        String[] bodyv;
        String[] soundpathv;
        int[] durationv;
        int i;

        synchronized (AlarmReceiver.class) {

            SharedPreferences prefs = getPref(context);

            int reset = prefs.getInt(notificationSaveKey + uid, 0);
            if (reset == 0) {
                return false;
            }

            time = prefs.getLong(notificationSaveKey + uid + '_' + ID_TIME, 0);

            week = prefs.getInt(notificationSaveKey + uid + '_' + ID_WEEK, -1);

            long now = getNowUTCmsec();

            // A time within one second of now, past or future, is moved to now + 1000. With now =
            // 10,000 and time = 9,500 the alarm is set for 11,000. Times more than a second in the
            // past are kept as they are.
            if (Math.abs(now - time) <= 1000)
                time = now + 1000;

            // A datacount of 0 gives empty arrays and a working datacount of 0, so noticeOne later
            // returns early.
            _datacount = prefs.getInt(notificationSaveKey + uid + '_' + ID_DATACOUNT, 0);

            titlev = new String[_datacount];
            bodyv = new String[_datacount];
            soundpathv = new String[_datacount];
            durationv = new int[_datacount];
            i = 0;
            while (i < _datacount) {
                titlev[i] = prefs.getString(notificationSaveKey + uid + ID_TITLE + i, "");
                bodyv[i] = prefs.getString(notificationSaveKey + uid + ID_BODY + i, "");
                soundpathv[i] = prefs.getString(notificationSaveKey + uid + ID_SOUND + i, "");
                // A slot without a saved duration gets 5000 ms.
                durationv[i] = prefs.getInt(notificationSaveKey + uid + ID_DURATION + i, 5 * 1000);
                addLog(context, "set body uid = " + uid + " i = " + i + " body " + bodyv[i]
                        + " duration " + durationv[i]);

                i++;

                addLog(context, "noticeOne");
            }
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AlarmReceiver.class);
        Bundle d = new Bundle();
        d.putInt(ID_COM, COMMAND_NOTICE);

        d.putInt(ID_UID, uid);

        setValue(context, ID_DATACOUNT, uid, _datacount);
        i = 0;
        while (i < _datacount) {
            setValueString(context, ID_TITLE + i, uid, titlev[i]);
            addLog(context, "set ID_BODY uid = " + uid + " i = " + i + " body = " + bodyv[i]
                    + " duration = " + durationv[i]);
            setValueString(context, ID_BODY + i, uid, bodyv[i]);
            setValueString(context, ID_SOUND + i, uid, soundpathv[i]);
            setValue(context, ID_DURATION + i, uid, durationv[i]);
            i++;
        }
        setValue(context, ID_WEEK, uid, week);

        setValueLong(context, ID_TIME, uid, time);

        // commitLocalNotification passes true, which restarts the rotation at slot 0 with a zero
        // play count.
        if (refCountReset) {
            setValue(context, ID_EXECCOUNT, uid, 0);
            setValue(context, ID_WORK, uid, 0);
        }

        intent.putExtras(d);

        // The request code is the plain uid, so this alarm stays apart from the loop alarm with
        // bit 0x4000 and replaces any earlier main alarm for the same uid.
        PendingIntent pending = PendingIntent.getBroadcast(context, uid, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        addLog(context, "** checkSelfPermission POST_NOTIFICATIONS ");

        if (hasPermissionPostNotification(context)) {
            addLog(context, "** GRANTED");

            String stime = Long.toHexString(time);

            if (hasExactAlarm(context)) {
                addLog(context, "** AlarmReceiver0 setExactAndAllowWhileIdle " + stime);
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
            }
        }

        return true;
    }

    /**
     * A uid that is not a number is skipped through the caught exception. Every other uid is
     * committed with its counters reset.
     */
    public static void commitLocalNotification(Context context, Set<String> uids) {
        for (String uid : uids) {
            try {
                AlarmReceiver.commitLocalNotificationOne(context, Integer.parseInt(uid), true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        addLog(context, "AlarmReceiver onReceive\n");
        noticeOne(context, intent, true);
    }

    /**
     * SDK 32 and below count as allowed. From SDK 33 on, the system's canScheduleExactAlarms
     * answer decides.
     */
    private static boolean hasExactAlarm(Context context) {

        addLog(context, "hasExactAlarm check");
        if (android.os.Build.VERSION.SDK_INT <= 32) {
            addLog(context, "android12 ok");
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        boolean isAlarmExact = alarmManager.canScheduleExactAlarms();
        addLog(context, "canScheduleExactAlarms " + isAlarmExact);
        return isAlarmExact;
    }

    private static void showExactAlarmSetting(Context context) {

        Intent intent = new Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.parse("package:" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * Returns false whenever the user has turned notifications off. Only from SDK 33 on is the
     * POST_NOTIFICATIONS runtime permission also required.
     */
    private static boolean hasPermissionPostNotification(Context context) {
        boolean result;
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.areNotificationsEnabled() == false) {
            return false;
        }

        if (android.os.Build.VERSION.SDK_INT <= 32) {
            result = true;
        } else {
            result = (PackageManager.PERMISSION_GRANTED == context.checkSelfPermission(
                    android.Manifest.permission.POST_NOTIFICATIONS));
        }
        return result;
    }

}
