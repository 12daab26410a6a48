/*
 * Starts QueueNotificationService for any broadcast received, with no check of the intent's
 * action, and swallows any exception the start throws.
 */
package ru.brinevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Intent serviceIntent = new Intent(context, QueueNotificationService.class);
            context.startService(serviceIntent);
        } catch (Exception ignored) {
        }
    }
}
