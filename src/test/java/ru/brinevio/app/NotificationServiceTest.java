/*
 * Runs QueueNotificationService under Robolectric against local HTTP servers and checks the full
 * path. The service sends the saved outbox to offline-sync and stores the returned ticket ids in
 * ticketsCsv. It then polls for notifications with those ids and turns the replies into a status
 * notification and a call notification. The tests share the app's preferences and the outbox held
 * by OfflineApiVault. Each test sets these before starting the service, then waits on background
 * work with await instead of stepping it.
 */
package ru.brinevio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import stubs.QueueServerStub;

/** Jobs 21 and 22: the notification service as Android starts it, against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(QueueNotificationService.PREFS_NAME, Context.MODE_PRIVATE);

    /**
     * Checks the condition every 50 ms for up to 20 s and fails with the given label once the
     * deadline passes. The condition is always checked at least once before the clock is read.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * getResponseCode is what actually sends the POST, and its code is ignored. This matters after
     * the last waiting ticket, when QueueServerStub answers 404.
     */
    private static void callNext(QueueServerStub stub, String queueId) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + stub.port() + "/api/queues/" + queueId + "/call-next").openConnection();
        conn.setRequestMethod("POST");
        conn.getResponseCode();
        conn.disconnect();
    }

    @Test
    public void loopFlushesOutboxPollsAndNotifiesOnce() throws Exception {
        QueueServerStub stub = new QueueServerStub(0, Files.createTempDirectory("site").toFile());
        // Only the port comes from the local server, and the assertions below need requests to
        // this base URL to reach it.
        prefs.edit().putString(QueueNotificationService.NOTIFY_BASE_URL_KEY, "http://notify-host.example:" + stub.port())
                .putString("clientId", "c1").commit();
        OfflineApiVault.saveOutboxJson(app, "[{\"method\":\"POST\",\"url\":\"/api/queues/q1/join\"}]");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Field rateLimit = QueueNotificationService.class.getDeclaredField("lastHighPriorityShownAtMs");
        rateLimit.setAccessible(true);
        // The field is static, as the null target shows, so its value carries over between tests
        // in one JVM. Zeroing it gives every run the same starting point.
        rateLimit.setLong(null, 0L);

        ServiceController<QueueNotificationService> service = Robolectric.buildService(QueueNotificationService.class).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        // tk100001 is the first ticket QueueServerStub creates: 100001 plus 0 tickets already
        // held.
        await("the synced ticket", () -> "tk100001".equals(prefs.getString("ticketsCsv", "")));
        assertEquals("[]", OfflineApiVault.getOutboxJson(app));
        assertEquals("/api/queues/q1/join", stub.syncedActions.get(0).getString("url"));
        await("the status notification", () -> shadow.getLastForegroundNotification() != null);
        // The ticket is number 1 because it is the only one in q1, and it is still waiting.
        assertEquals("Талон №1 в очереди q1: ожидание", shadow.getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));

        callNext(stub, "q1");
        await("the call", () -> shadowOf(nm).getNotification(7701) != null);
        Notification call = shadowOf(nm).getNotification(7701);
        assertEquals("Ваш талон №1 вызван", call.extras.getString(Notification.EXTRA_TITLE));
        // The url of the polled notification must reach the tap intent as the target_url extra.
        assertEquals("https://queueapp.example/q/q1", shadowOf(call.contentIntent).getSavedIntent().getStringExtra("target_url"));
        nm.cancel(7701);
        Notification status = shadow.getLastForegroundNotification();
        // A new foreground notification object marks a later poll. That poll still reports
        // call_tk100001, so the null check below shows a cancelled call is not posted again.
        await("the next poll", () -> shadow.getLastForegroundNotification() != status);
        assertNull(shadowOf(nm).getNotification(7701));

        // The called ticket becomes served and no waiting ticket is left. The next poll then
        // reports no active ticket and no notifications, which should end the foreground state.
        callNext(stub, "q1");
        await("the status to go", shadow::isForegroundStopped);

        // The poll thread is found by its stack before destroy, and get fails the test if no
        // thread is in runPollLoop. The join below then shows that destroy ends the loop within 2
        // s.
        Thread worker = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> Arrays.toString(t.getStackTrace()).contains("runPollLoop")).findFirst().get();
        service.destroy();
        worker.join(2000);
        assertFalse(worker.isAlive());
        stub.stop();
    }

    @Test
    public void syncKeepsActionsQueuedWhileItRunsAndAddsEveryNewTicket() throws Exception {
        String sent = "{\"method\":\"POST\",\"url\":\"/api/queues/q1/join\"}";
        String queuedMeanwhile = "{\"method\":\"POST\",\"url\":\"/api/queues/q2/join\"}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Rewrites the outbox while the request is still open, so the service must remove only the
        // actions it sent and not clear the whole list.
        server.createContext("/api/mobile/offline-sync", ex -> {
            // The page queues another action while the request runs.
            OfflineApiVault.saveOutboxJson(app, "[" + sent + "," + queuedMeanwhile + "]");
            byte[] body = "{\"success\":true,\"results\":[{\"authoritativeTicket\":{\"id\":\"tk1\"}}]}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // A one-element array lets the handler lambda record the query.
        String[] polled = new String[1];
        server.createContext("/api/mobile/poll-notifications", ex -> {
            polled[0] = ex.getRequestURI().getQuery();
            // A length of -1 sends no body, so the test waits only for the request to arrive.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        prefs.edit().putString(QueueNotificationService.NOTIFY_BASE_URL_KEY, "http://notify-host.example:" + server.getAddress().getPort())
                .putString("ticketsCsv", "tk10").commit();
        OfflineApiVault.saveOutboxJson(app, "[" + sent + "]");

        ServiceController<QueueNotificationService> service = Robolectric.buildService(QueueNotificationService.class).create().startCommand(0, 1);
        await("the poll after the sync", () -> polled[0] != null);
        service.destroy();
        server.stop(0);
        // The new ticket tk1 is appended after the existing tk10 rather than replacing it.
        assertTrue(polled[0], polled[0].endsWith("&tickets=tk10,tk1"));
        JSONArray outbox = new JSONArray(OfflineApiVault.getOutboxJson(app));
        // Only the q1 join that was sent is gone, and the q2 join added during the request
        // remains.
        assertEquals(1, outbox.length());
        assertEquals("/api/queues/q2/join", outbox.getJSONObject(0).getString("url"));
    }

    @Test
    public void bootStartsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast so the receiver can start the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(QueueNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void shownIdsMatchWholeEntriesOnly() {
        QueueNotificationService.markNotificationShown(prefs, "123");
        assertTrue(QueueNotificationService.wasNotificationShown(prefs, "123"));
        // Both 12 and 23 are substrings of 123, so a plain contains check would match them. The
        // saved ids must be compared as whole entries.
        assertFalse(QueueNotificationService.wasNotificationShown(prefs, "12"));
        assertFalse(QueueNotificationService.wasNotificationShown(prefs, "23"));
    }
}
