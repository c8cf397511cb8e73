package com.pelvovan.digitalmenu;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/** هندلر سراسری کرش: زمان و پیام خطا را ذخیره و برنامه را خودکار ری‌استارت می‌کند. */
public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                Prefs.get(this).edit()
                    .putLong("last_crash", System.currentTimeMillis())
                    .putString("last_crash_msg", String.valueOf(e))
                    .commit();
                scheduleRestart(this, 2000);
            } catch (Throwable ignored) {}
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        });
    }

    static void scheduleRestart(Context c, long ms) {
        Intent i = new Intent(c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_CANCEL_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(c, 7, i, flags);
        AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        if (am != null) am.set(AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + ms, pi);
    }
}
