/*
 * Checks the two ways the menu comes back without anyone touching the TV: the boot broadcast and
 * the alarm set by App.scheduleRestart. Both are inspected through Robolectric shadows of the
 * application and the alarm manager.
 */
package com.pelvovan.digitalmenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void bootCompleted_startsTheMenuInANewTask() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // started activity is recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void crashRestart_setsAnAlarmTwoSecondsAheadForTheMenu() {
        App.scheduleRestart(app, 2000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Expects an elapsed-realtime trigger equal to the clock reading plus 2000 ms. That
        // equality holds because Robolectric's clock does not move on its own between the call and
        // this check.
        assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.getTriggerAtMs());
        Intent i = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // The pending intent must start MainActivity as an activity, not as a broadcast or a
        // service.
        assertTrue(shadowOf(alarm.operation).isActivity());
    }
}
