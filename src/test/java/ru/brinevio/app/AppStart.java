/*
 * Runs the app as a live session rather than a check. It starts the queue server stub on the
 * bundled web assets and points the notification service's stored base URL at it. It then launches
 * the activity through Harness and, optionally, queues a join for the page. For a fixed time it
 * hand-starts any service the app asked for, runs the main looper, and prints each new
 * notification title and text once.
 */
package ru.brinevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.QueueServerStub;

/**
 * The start, not a test: launches MainActivity from its launcher intent under Robolectric, with the
 * server stub standing in for the app's hosts, and prints what a person would see until
 * -Dstart.seconds have passed (0: until stopped). -Dstart.join=QUEUE joins that queue as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        // The port comes from -Dstart.port, 8080 by default, and the second argument is the
        // directory the stub serves files from.
        QueueServerStub stub = new QueueServerStub(Integer.getInteger("start.port", 8080), new File("src/main/assets/www"));
        System.out.println("Server stub: http://localhost:" + stub.port() + "/");
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the base URL is stored before the activity launches and
        // anything in the app reads the preferences.
        app.getSharedPreferences(QueueNotificationService.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(QueueNotificationService.NOTIFY_BASE_URL_KEY, "http://notify-host.example:" + stub.port()).commit();

        MainActivity activity = Harness.launch();
        WebView webView = Harness.webView(activity);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        printTexts(activity.getWindow().getDecorView());
        // The default is an empty name, which skips the join entirely.
        String join = System.getProperty("start.join", "");
        if (!join.isEmpty()) {
            MainActivity.AndroidAppBridge bridge = Harness.bridge(activity);
            // Registers a client id with no tickets, then leaves one queued POST in the page's
            // offline outbox in the page's own JSON shape. For example, -Dstart.join=q1 queues
            // /api/queues/q1/join.
            bridge.syncState("start-client", "");
            bridge.saveOfflineOutbox("[{\"method\":\"POST\",\"url\":\"/api/queues/" + join + "/join\"}]");
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays null until the app first asks for the service; after that the one controller is
        // reused for every later start request.
        ServiceController<QueueNotificationService> service = null;
        Set<String> printed = new HashSet<>();
        int seconds = Integer.getInteger("start.seconds", 60);
        // A value of 0 or less never ends the loop. The default 60 ends it a minute after this
        // line.
        long end = seconds > 0 ? System.currentTimeMillis() + 1000L * seconds : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            Intent started;
            // Robolectric only records startService calls, so each queued intent is drained here.
            // The service is created on the first intent, and every intent, that first one
            // included, is then delivered as a start command.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) service = Robolectric.buildService(QueueNotificationService.class, started).create();
                service.withIntent(started).startCommand(0, 1);
            }
            // Runs whatever the main looper has queued, so work posted by the activity or service
            // actually executes between polls.
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                String line = "Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                // The set keeps every line printed so far, so a notification is printed again only
                // when its title or text changes.
                if (printed.add(line)) System.out.println(line);
            }
            Thread.sleep(500);
        }
        if (service != null) service.destroy();
        stub.stop();
    }

    /**
     * Walks the view tree depth first and prints each shown TextView; right after launch these are
     * the splash texts.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println("Splash: " + ((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
