/*
 * Runs a started Android service whose worker thread polls a notification host in a loop until the
 * service is destroyed. Each pass first uploads queued offline actions from OfflineApiVault and
 * caches any ticket ids the server returns, then polls with the stored clientId and ticket list.
 * Unseen notifications are shown as high-priority alerts, and the backend's hasActiveTicket flag
 * promotes or demotes the service to foreground. State is shared through the brinevio_prefs keys
 * clientId, ticketsCsv, shown_notif_ids and notify_base_url, and passes repeat every 5 s while a
 * ticket is active, otherwise every 15 s.
 */
package ru.brinevio.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueNotificationService extends Service {

    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the worker at the top
     * of each pass; volatile makes the stop visible to that thread.
     */
    private volatile boolean isRunning = false;
    /**
     * Kept so onDestroy can interrupt the worker's sleep.
     */
    private Thread workerThread = null;
    /**
     * Touched only from the worker thread through updateForegroundGuard, so stopForeground is
     * called only after a matching startForeground.
     */
    private boolean isForegroundActive = false;
    /**
     * Also used as the request code of the status notification's PendingIntent.
     */
    private static final int FG_NOTIFICATION_ID = 9001;
    /**
     * Static, so the rate limit spans every caller of showHighPriorityNotification; it is read and
     * written under that method's class lock.
     */
    private static volatile long lastHighPriorityShownAtMs = 0L;

    public static final String PREFS_NAME = "brinevio_prefs";
    public static final String CHANNEL_BG_ID = "brinevio_bg_status_v3";
    public static final String CHANNEL_CALLS_ID = "brinevio_calls_high_v3";
    /** Prefs key of the notification host's base URL; a run points it at another server. */
    public static final String NOTIFY_BASE_URL_KEY = "notify_base_url";
    private static final String DEFAULT_NOTIFY_BASE_URL = "https://notify-host.example";

    @Override
    public void onCreate() {
        super.onCreate();

        // Гарантированное создание канала уведомлений при запуске службы
        ensureNotificationChannels(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Убеждаемся, что каналы зарегистрированы в системе перед стартом потока
        ensureNotificationChannels(this);

        // Repeated start commands reuse the running worker instead of starting a second loop.
        if (!isRunning) {
            isRunning = true;
            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runPollLoop();
                }
            });
            workerThread.start();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // ignored, so a null redelivery is harmless.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The flag is cleared before the interrupt: a sleeping worker breaks out on
        // InterruptedException, and one mid-request stops at the next loop check.
        isRunning = false;
        if (workerThread != null) {
            workerThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts the whole outbox as one JSON body with the clientId and prunes it only after a
     * confirmed success; every failure is swallowed and leaves the outbox as it was.
     */
    private void tryFlushBackgroundOfflineOutbox(SharedPreferences prefs) {
        HttpURLConnection connection = null;
        try {
            String outboxRaw = OfflineApiVault.getOutboxJson(this);
            // Skips the request for a missing, blank or empty-array outbox; any string of two
            // characters or fewer counts as empty.
            if (outboxRaw == null || outboxRaw.length() <= 2 || "[]".equals(outboxRaw.trim())) return;
            
            JSONArray queuedActions = new JSONArray(outboxRaw);
            if (queuedActions.length() == 0) return;
            
            String clientId = prefs.getString("clientId", "");
            JSONObject reqObj = new JSONObject();
            reqObj.put("clientId", clientId != null ? clientId : "");
            reqObj.put("actions", queuedActions);
            
            URL syncUrl = new URL(prefs.getString(NOTIFY_BASE_URL_KEY, DEFAULT_NOTIFY_BASE_URL) + "/api/mobile/offline-sync");
            connection = (HttpURLConnection) syncUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            
            byte[] outBytes = reqObj.toString().getBytes(Charset.forName("UTF-8"));
            OutputStream os = connection.getOutputStream();
            os.write(outBytes);
            os.close();
            
            // Any status other than 200 leaves the outbox untouched for the next pass.
            int resCode = connection.getResponseCode();
            if (resCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                
                JSONObject resp = new JSONObject(sb.toString());
                if (resp.optBoolean("success", false)) {
                    // The sent actions leave the outbox only when the server answers 200 with
                    // success=true. Otherwise they stay and are resent on the next loop pass. Actions
                    // queued while the request ran stay too; the bridge's saves wait on this lock.
                    synchronized (OfflineApiVault.class) {
                        List<String> sent = new ArrayList<>();
                        for (int i = 0; i < queuedActions.length(); i++) sent.add(queuedActions.get(i).toString());
                        // The outbox is read again under the lock because it may have grown since
                        // the copy sent at the top of this method.
                        JSONArray queuedNow = new JSONArray(OfflineApiVault.getOutboxJson(this));
                        JSONArray unsent = new JSONArray();
                        for (int i = 0; i < queuedNow.length(); i++) {
                            // Removes one sent copy per match, comparing serialized JSON, so
                            // duplicates survive in count: sent [A], now [A, B, A] leaves [B, A].
                            if (!sent.remove(queuedNow.get(i).toString())) unsent.put(queuedNow.get(i));
                        }
                        OfflineApiVault.saveOutboxJson(this, unsent.toString());
                    }
                    
                    // Cache newly synced ticket IDs
                    JSONArray resultsArr = resp.optJSONArray("results");
                    if (resultsArr != null) {
                        String currentTickets = prefs.getString("ticketsCsv", "");
                        for (int i = 0; i < resultsArr.length(); i++) {
                            JSONObject ent = resultsArr.getJSONObject(i);
                            JSONObject authTicket = ent.optJSONObject("authoritativeTicket");
                            if (authTicket != null) {
                                String tid = authTicket.optString("id", "");
                                // Wrapping both sides in commas makes the check match whole ids:
                                // with "12,34", the id "3" tests ",12,34," for ",3," and is
                                // appended, giving "12,34,3".
                                if (!tid.isEmpty() && !("," + currentTickets + ",").contains("," + tid + ",")) {
                                    if (currentTickets.isEmpty()) {
                                        currentTickets = tid;
                                    } else {
                                        currentTickets = currentTickets + "," + tid;
                                    }
                                }
                            }
                        }
                        // apply updates the in-memory prefs at once, so the poll later in this
                        // same pass already sends the new ticket ids.
                        prefs.edit().putString("ticketsCsv", currentTickets).apply();
                    }
                }
            }
        } catch (Exception ignore) {
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void runPollLoop() {
        while (isRunning) {
            // Reset every pass, so an inactive response drops the interval back to 15 s.
            long sleepMs = 15000; // Default 15 seconds

            boolean hasActive = false;
            HttpURLConnection connection = null;

            try {
                // Read each pass, so a changed clientId, ticket list or base URL takes effect on
                // the next poll.
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                // First, try to push any queued offline actions
                tryFlushBackgroundOfflineOutbox(prefs);

                String clientId = prefs.getString("clientId", "");
                String ticketsCsv = prefs.getString("ticketsCsv", "");

                // With neither a clientId nor tickets no request is made, and the foreground state
                // stays as it was.
                if ((clientId != null && !clientId.isEmpty()) || (ticketsCsv != null && !ticketsCsv.isEmpty())) {
                    // Both query values are URL-encoded, so the commas of the ticket list travel
                    // as %2C.
                    String urlStr = prefs.getString(NOTIFY_BASE_URL_KEY, DEFAULT_NOTIFY_BASE_URL)
                            + "/api/mobile/poll-notifications?platform=android_apk&clientId="
                            + URLEncoder.encode(clientId != null ? clientId : "", "UTF-8")
                            + "&tickets=" + URLEncoder.encode(ticketsCsv != null ? ticketsCsv : "", "UTF-8");

                    URL url = new URL(urlStr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(6000);
                    connection.setReadTimeout(6000);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        reader.close();

                        JSONObject resp = new JSONObject(sb.toString());

                        // 1. Determine polling interval
                        hasActive = resp.optBoolean("hasActiveTicket", false);
                        
                        // Always sync the service guard state based on backend state
                        String activeLabel = resp.optString("activeTicketLabel", "Отслеживание вызова очереди активно");
                        // Called on every 200 response; repeating startForeground with the same id
                        // refreshes the status text while a ticket stays active.
                        updateForegroundGuard(hasActive, activeLabel);
                        
                        if (hasActive) {
                            sleepMs = 5000; // Poll every 5 seconds
                        }

                        JSONArray notifications = resp.optJSONArray("notifications");
                        if (notifications != null && notifications.length() > 0) {
                            for (int i = 0; i < notifications.length(); i++) {
                                JSONObject notif = notifications.getJSONObject(i);
                                String notifId = notif.optString("id", "");
                                String title = notif.optString("title", "Все в очередь!");
                                String body = notif.optString("body", "Уведомление");
                                String targetUrl = notif.optString("url", "https://notify-host.example/app?platform=android_apk");

                                // An empty id could not be deduplicated, so such entries are
                                // dropped.
                                if (notifId.isEmpty()) continue;

                                if (!wasNotificationShown(prefs, notifId)) {
                                    // The id is recorded before the show call, so later polls
                                    // never repeat it, whether or not the call displayed it.
                                    markNotificationShown(prefs, notifId);
                                    showHighPriorityNotification(this, notifId, title, body, targetUrl);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Silently handle network pull timeouts/errors
            } finally {
                if (connection != null) connection.disconnect();
            }

            // Sleep thread based on calculated active state
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Explicitly promote or demote the Foreground status of the service.
     * When a ticket is actively tracked, a sticky silent bar is shown to guard the service from OS killing.
     */
    private void updateForegroundGuard(boolean isActive, String label) {
        try {
            if (isActive) {
                // Promote to Foreground Service (shows silent sticky bar)
                Notification fgNotif = buildStatusNotification(this, label);
                startForeground(FG_NOTIFICATION_ID, fgNotif);
                isForegroundActive = true;
            } else {
                // Demote from Foreground Service to background service
                if (isForegroundActive) {
                    // Passing true also removes the status notification.
                    stopForeground(true);
                    isForegroundActive = false;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Ids are stored pipe-delimited, so "|12|" does not match inside "|123|".
     */
    public static boolean wasNotificationShown(SharedPreferences prefs, String notifId) {
        String shownIds = prefs.getString("shown_notif_ids", "");
        String key = "|" + notifId + "|";
        return shownIds.contains(key);
    }

    public static void markNotificationShown(SharedPreferences prefs, String notifId) {
        String shownIds = prefs.getString("shown_notif_ids", "");
        // Keep the stored list compact by dropping the oldest entries
        if (shownIds.length() > 4500) {
            shownIds = shownIds.substring(shownIds.length() - 2500);
        }
        String newStr = shownIds + "|" + notifId + "|";
        prefs.edit().putString("shown_notif_ids", newStr).apply();
    }

    public static void ensureNotificationChannels(Context context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // The channel class and its methods are looked up by name, so no direct
                // NotificationChannel reference appears; any reflective failure leaves the
                // channels uncreated.
                Class<?> notificationChannelClass = Class.forName("android.app.NotificationChannel");
                Constructor<?> notificationChannelConstructor = notificationChannelClass.getConstructor(String.class, CharSequence.class, int.class);

                // 1. Critical Call Channel
                Object callsChannel = notificationChannelConstructor.newInstance(
                        CHANNEL_CALLS_ID,
                        "Вызов талона и акции",
                        NotificationManager.IMPORTANCE_HIGH
                );
                // The calls channel gets high importance, vibration, lights and full lock-screen
                // visibility.
                notificationChannelClass.getMethod("enableVibration", boolean.class).invoke(callsChannel, true);
                notificationChannelClass.getMethod("enableLights", boolean.class).invoke(callsChannel, true);
                notificationChannelClass.getMethod("setLockscreenVisibility", int.class).invoke(callsChannel, Notification.VISIBILITY_PUBLIC);
                // Run on every service start and alert, relying on the system accepting an already
                // created channel id.
                nm.getClass().getMethod("createNotificationChannel", notificationChannelClass).invoke(nm, callsChannel);

                // 2. Silent Background Status Channel
                Object bgChannel = notificationChannelConstructor.newInstance(
                        CHANNEL_BG_ID,
                        "Активный талон в очереди",
                        NotificationManager.IMPORTANCE_LOW
                );
                // The status channel uses low importance without vibration, so the sticky bar
                // stays silent.
                notificationChannelClass.getMethod("enableVibration", boolean.class).invoke(bgChannel, false);
                nm.getClass().getMethod("createNotificationChannel", notificationChannelClass).invoke(nm, bgChannel);

            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Builds the ongoing status notification on the silent channel; tapping it opens MainActivity
     * with a target_url for the queues tab.
     */
    public static Notification buildStatusNotification(Context context, String content) {
        ensureNotificationChannels(context);

        Notification.Builder builder = createBuilder(context, CHANNEL_BG_ID);
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.putExtra("target_url", "https://notify-host.example/app?platform=android_apk&tab=queues");

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE is added only from API 23.
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pi = PendingIntent.getActivity(context, FG_NOTIFICATION_ID, appIntent, piFlags);

        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("🎫 Все в очередь! — контроль вызова")
                .setContentText(content != null && !content.isEmpty() ? content : "Мы оповестим вас при вызове к окну")
                .setContentIntent(pi)
                .setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        return builder.build();
    }

    /**
     * synchronized on the class, so concurrent callers cannot both pass the rate check before the
     * timestamp is updated.
     */
    public static synchronized void showHighPriorityNotification(Context context, String notifId, String title, String body, String targetUrl) {
        try {
            long nowMs = System.currentTimeMillis();
            boolean isPromotional = notifId != null && notifId.startsWith("promo_");

            // Keep a tiny rate limit only for generic calls; promotional notifications bypass it.
            if (!isPromotional && nowMs - lastHighPriorityShownAtMs < 4500) {
                return;
            }
            lastHighPriorityShownAtMs = nowMs;

            ensureNotificationChannels(context);

            // 1. Wake the device screen with a bright wakelock
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    PowerManager.WakeLock pwl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "brinevio:callwake");
                    // The timeout releases the wakelock after 5.5 s even though it is never
                    // released by hand; ON_AFTER_RELEASE keeps the screen lit a little longer.
                    pwl.acquire(5500L); 
                }
            } catch (Exception ignored) {}

            // 2. Explicitly command physical device vibration pattern
            try {
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    // The pattern waits 0 ms, then buzzes 420, pauses 150, buzzes 420, pauses 150
                    // and buzzes 620, about 1.76 s in total; -1 plays it once.
                    long[] pattern = {0, 420, 150, 420, 150, 620};
                    vibrator.vibrate(pattern, -1);
                }
            } catch (Exception ignored) {}

            // Build App MainActivity intent that routes directly to targetUrl
            Intent appIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
            // existing MainActivity.
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (targetUrl != null && !targetUrl.isEmpty()) {
                appIntent.putExtra("target_url", targetUrl);
            }

            // Avoid overwriting other promo notifications. Regular ticket/call notifications still share one id for update behavior.
            int notifIdentifier = isPromotional ? Math.abs(notifId.hashCode()) : 7701;

            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                piFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            PendingIntent alertIntent = PendingIntent.getActivity(context, notifIdentifier, appIntent, piFlags);

            Notification.Builder builder = createBuilder(context, CHANNEL_CALLS_ID);
            builder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(alertIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC); // Shows over the lock screen
                builder.setCategory("call"); // Recognize as direct call category
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(notifIdentifier, builder.build());

        } catch (Exception ignore) {}
    }

    private static Notification.Builder createBuilder(Context context, String channelId) {
        // On API 26 and later the channel-aware constructor is looked up reflectively; if that
        // fails, the channel-less constructor is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return Notification.Builder.class.getConstructor(Context.class, String.class).newInstance(context, channelId);
            } catch (Exception ignore) {
                return new Notification.Builder(context);
            }
        }
        return new Notification.Builder(context);
    }
}
