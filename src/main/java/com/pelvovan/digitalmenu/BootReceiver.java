/*
 * Starts MainActivity once the device reports that boot has completed, and ignores any other
 * action. The new-task flag is needed because a receiver's context has no activity task.
 */
package com.pelvovan.digitalmenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Opens the menu after the TV boots. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            c.startActivity(new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
