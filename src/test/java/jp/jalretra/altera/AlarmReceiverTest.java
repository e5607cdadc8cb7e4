/*
 * Tests AlarmReceiver's local notifications against Robolectric's alarm and notification shadows.
 * A definition is saved under per-uid preference keys and then committed, which schedules an exact
 * alarm. fireNext plays the system's part: it fires the earliest alarm, runs the main looper and
 * reads the notification shown. Broadcasts mark the app active or inactive, and a boot broadcast
 * reschedules saved uids. A definition with a sound adds a follow-up alarm beside the main one.
 */
package jp.jalretra.altera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * One week in milliseconds, 604,800,000: the step by which a weekly definition's next alarm
     * moves.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * An hour ahead, so the committed alarm lies in the future and its trigger time can be
     * compared exactly.
     */
    private final long time = System.currentTimeMillis() + 3_600_000;

    @Before
    public void allowNotificationsAndExactAlarms() {
        // Granted before each test; the last test withdraws exact-alarm access to reach the
        // settings screen.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /** Saves a definition of two messages, as the game does before it commits the uid. */
    private void save(int uid, int week, String soundpath) {
        // Every key starts with the prefix plus the uid. Suffixes hold time, week and count, and
        // an index marks each message's title, body, sound and duration.
        String key = "notificationsv" + uid;
        SharedPreferences.Editor editor = AlarmReceiver.getPref(app).edit()
                .putInt(key, 1).putLong(key + "_time", time).putInt(key + "_week", week).putInt(key + "_datacount", 2);
        for (int i = 0; i < 2; i++)
            editor.putString(key + "title" + i, "title" + i).putString(key + "body" + i, "body" + i)
                    .putString(key + "soundpath" + i, soundpath).putInt(key + "duration" + i, 3000);
        // commit writes synchronously, so the definition is already stored when the receiver reads
        // it.
        editor.commit();
    }

    /** A sound file that Robolectric's media player knows, 3 s long. */
    private String sound() throws IOException {
        File file = new File(app.getFilesDir(), "notice.ogg");
        // An empty file is enough, because the registered MediaInfo gives the player a 3000 ms
        // duration.
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        return file.getPath();
    }

    /** Delivers the earliest alarm as the system does; returns the notification then shown. */
    private ShadowNotification fireNext() {
        // Fires only the earliest alarm, then idles the main looper so the receiver's work ends
        // before the notification is read.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Notification shown = shadowOf(notifications).getNotification(0);
        // Clearing after each read makes id 0 reflect only the next firing; null means nothing was
        // shown.
        notifications.cancelAll();
        return shown == null ? null : shadowOf(shown);
    }

    private Intent command(int activate) {
        return new Intent(app, AlarmReceiver.class).putExtra("com", 0).putExtra("activate", activate);
    }

    @Test
    public void commitSetsExactAlarmForSavedDefinitionOnly() {
        save(7, 1, "");
        // Commit succeeds only for a uid with a saved definition and sets one RTC_WAKEUP alarm at
        // the saved time.
        assertTrue(AlarmReceiver.commitLocalNotificationOne(app, 7, true));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(time, alarm.getTriggerAtMs());
        assertEquals(2, AlarmReceiver.getValue(app, "datacount", 7));
        assertEquals("body1", AlarmReceiver.getValueString(app, "body1", 7));

        // uid 8 has no definition, so the commit fails and there is still only one alarm.
        assertFalse(AlarmReceiver.commitLocalNotificationOne(app, 8, true));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firedAlarmShowsRoundsInTurnAndRepeatsWeekly() {
        save(7, 1, "");
        AlarmReceiver.commitLocalNotificationOne(app, 7, true);

        ShadowNotification first = fireNext();
        assertEquals("title0", first.getContentTitle());
        assertEquals("body0", first.getContentText());
        // With week 1 the firing reschedules one week later, and the messages take turns: body0,
        // body1, then body0 again.
        assertEquals(time + WEEK, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("body1", fireNext().getContentText());
        assertEquals("body0", fireNext().getContentText());
    }

    @Test
    public void nothingShowsWhileAppIsActive() {
        save(7, 0, "");
        AlarmReceiver.commitLocalNotificationOne(app, 7, true);
        // While activate is 1 the alarm fires but shows nothing. After activate 0 and a new
        // commit, the first message is shown.
        app.sendBroadcast(command(1));
        assertNull(fireNext());

        app.sendBroadcast(command(0));
        AlarmReceiver.commitLocalNotificationOne(app, 7, false);
        assertEquals("title0", fireNext().getContentTitle());
    }

    @Test
    public void soundPlaysAndChainsFollowUpThatKeepsTheWeek() throws IOException {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        save(7, 1, sound());
        AlarmReceiver.commitLocalNotificationOne(app, 7, true);

        long before = System.currentTimeMillis();
        fireNext();
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        ShadowAlarmManager.ScheduledAlarm followUp = alarms.peekNextScheduledAlarm();
        // The follow-up's request code is the uid with bit 0x4000 set, which lets it sit beside
        // the main alarm, as the clear test counts.
        assertEquals(7 | 0x4000, shadowOf(followUp.operation).getRequestCode());
        // It fires within [before + 3000, now + 3000], one sound duration of 3000 ms after the
        // firing.
        assertTrue(followUp.getTriggerAtMs() >= before + 3000);
        assertTrue(followUp.getTriggerAtMs() <= System.currentTimeMillis() + 3000);

        assertEquals("title1", fireNext().getContentTitle());
        // The follow-up shows the next message but leaves _time at one week on, and only the
        // weekly alarm remains afterwards.
        assertEquals(time + WEEK, AlarmReceiver.getPref(app).getLong("notificationsv7_time", 0));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void clearAllCancelsBothAlarmsAndWipesPreferences() throws IOException {
        save(7, 0, sound());
        AlarmReceiver.commitLocalNotificationOne(app, 7, true);
        fireNext();
        AlarmReceiver.commitLocalNotificationOne(app, 7, false);
        // The follow-up still waiting plus the recommitted alarm make two.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // The set names the uids to clear. Both of uid 7's alarms are cancelled and every
        // preference key is removed.
        AlarmReceiver.clearLocalNotificationAll(app, Set.of("7"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(AlarmReceiver.getPref(app).getAll().isEmpty());
    }

    @Test
    public void bootReschedulesEverySavedUid() {
        save(7, 1, "");
        save(9, 1, "");
        // The uid set is stored under notificationsv in the package-named preferences file.
        // Booting commits each listed uid, giving one alarm per uid.
        app.getSharedPreferences("jp.jalretra.altera", Context.MODE_PRIVATE).edit()
                .putStringSet("notificationsv", Set.of("7", "9")).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void exactAlarmSettingOpensOnlyWithoutExactAlarmAccess() throws Exception {
        Activity activity = Launch.launch();
        shadowOf(notifications).setNotificationsEnabled(false);
        // With notifications off no screen opens. With them on and exact-alarm access withdrawn,
        // the exact-alarm request screen opens for this package.
        AlarmReceiver.setupExactAlarmSetting(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(notifications).setNotificationsEnabled(true);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        AlarmReceiver.setupExactAlarmSetting(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        assertEquals("package:jp.jalretra.altera", settings.getDataString());
    }
}
