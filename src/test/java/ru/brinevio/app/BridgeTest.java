/*
 * Drives the bridge object that the activity registers on its WebView, calling its methods
 * directly as the page would. Effects are checked through Robolectric shadows: stored preferences,
 * started services and activities, posted notifications, permission requests and the script
 * evaluated back into the page. Each test launches its own activity. The preferences file is read
 * directly, so what the bridge persisted is seen without going back through it.
 */
package ru.brinevio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.brinevio.app.Harness.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 12 to 17, 19 and 20: the AndroidAppBridge interface as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same file name the bridge writes to, so the assertions see exactly what it
     * stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("brinevio_prefs", Context.MODE_PRIVATE);

    @Test
    public void syncStateStoresTicketsAndRestartsService() {
        MainActivity activity = launch();
        // Launching already starts the service, so the record is cleared first; this way the check
        // below can only pass if syncState starts it again.
        shadowOf(app).clearStartedServices();
        bridge(activity).syncState("client-1", "tk1,tk2");
        // The code argument is a dash, and the assertion below expects no loyalty_code key at all,
        // while the balance 15 is stored.
        bridge(activity).syncLoyaltyProfile("", "15", "", "—");
        assertEquals("client-1", prefs.getString("clientId", null));
        assertEquals("tk1,tk2", prefs.getString("ticketsCsv", null));
        assertEquals("15", prefs.getString("karma_balance", null));
        assertFalse(prefs.contains("loyalty_code"));
        assertEquals(QueueNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void apiCacheAndOutboxRoundTrip() {
        MainActivity.AndroidAppBridge bridge = bridge(launch());
        // A path never cached reads as an empty string, and an untouched outbox reads as an empty
        // JSON array.
        assertEquals("", bridge.getApiCache("/api/queues"));
        assertEquals("[]", bridge.getOfflineOutbox());
        bridge.saveApiCache("/api/queues", "[1]");
        // This body is 350,003 characters: 175,000 pairs of "0," plus the brackets. The next
        // assertion expects it not to replace the earlier [1], so an entry this large is dropped.
        bridge.saveApiCache("/api/queues", "[" + "0,".repeat(175000) + "0]");
        assertEquals("[1]", bridge.getApiCache("/api/queues"));
        bridge.saveOfflineOutbox("[{\"url\":\"/api/queues/q1/join\"}]");
        assertEquals("[{\"url\":\"/api/queues/q1/join\"}]", bridge.getOfflineOutbox());
    }

    @Test
    public void notifyNowShowsOncePerIdAndTapOpensLink() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.AndroidAppBridge bridge = bridge(controller.get());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        bridge.notifyNow("promo_1", "Акция", "Скидка на кофе", "https://queueapp.example/promo/1");
        // The notification id is the absolute hashCode of the string id, so the same id always
        // lands in the same slot.
        Notification shown = shadowOf(nm).getNotification(Math.abs("promo_1".hashCode()));
        assertEquals(QueueNotificationService.CHANNEL_CALLS_ID, shown.getChannelId());
        assertEquals("Акция", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Скидка на кофе", shown.extras.getString(Notification.EXTRA_TEXT));

        // Cancelling clears what is shown but not the bridge's record of promo_1, so the repeat
        // call posts nothing: each id shows at most once.
        nm.cancelAll();
        bridge.notifyNow("promo_1", "Акция", "Скидка на кофе", "https://queueapp.example/promo/1");
        assertEquals(0, shadowOf(nm).size());

        // Delivers the intent saved in the notification's PendingIntent to the running activity,
        // which must then load the link in its WebView.
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals("https://queueapp.example/promo/1", shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void permissionBrowserVersionAndInstallSource() throws Exception {
        MainActivity activity = launch();
        MainActivity.AndroidAppBridge bridge = bridge(activity);
        // A camera request is made first, so the last-requested check below only passes if
        // requestPushPermission made its own request.
        activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        bridge.requestPushPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        bridge.openExternalUrl("https://example.org/help");
        assertEquals("https://example.org/help", shadowOf(activity).getNextStartedActivity().getDataString());

        assertEquals(10, bridge.getAppVersionCode());
        assertEquals("2.4.0", bridge.getAppVersionName());
        // The bridge's version code must agree with what PackageManager reports for this package.
        assertEquals(bridge.getAppVersionCode(), activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode);
        // With no installer recorded, the source reads direct and in-app install is offered.
        // triggerAppUpdate with empty arguments then opens the default download address.
        assertEquals("direct", bridge.getInstallerSource());
        assertTrue(bridge.supportsInAppApkInstall());
        bridge.triggerAppUpdate("", "");
        assertEquals("https://queueapp.example/download/queueapp.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once another package is recorded as installer, its name is reported and in-app install
        // is refused. An update then opens that store's page for this app even though a download
        // URL is passed.
        activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "ru.vk.store");
        assertEquals("ru.vk.store", bridge.getInstallerSource());
        assertFalse(bridge.supportsInAppApkInstall());
        bridge.triggerAppUpdate("https://queueapp.example/download/queueapp.apk", "");
        assertEquals("rustore://apps.rustore.ru/app/ru.brinevio.app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void deviceLockConfirmsCredentialAndReportsResult() {
        MainActivity activity = launch();
        MainActivity.AndroidAppBridge bridge = bridge(activity);
        // Without a secure keyguard, the lock is unavailable and a request answers the page at
        // once with false.
        assertFalse(bridge.isDeviceBiometricAvailable());
        bridge.requestDeviceBiometricUnlock(null, null);
        assertEquals("if(window.__vqOnNativeBiometricResult)window.__vqOnNativeBiometricResult(false);",
                shadowOf(webView(activity)).getLastEvaluatedJavascript());

        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
        assertTrue(bridge.isDeviceBiometricAvailable());
        bridge.requestDeviceBiometricUnlock("Вход", null);
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        // The credential screen is started for a result with request code 209. The result is then
        // fed back as RESULT_OK.
        assertEquals(209, confirm.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        // The page callback only fires once queued main-thread work runs, so the looper is idled
        // before reading the last script.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("if(window.__vqOnNativeBiometricResult)window.__vqOnNativeBiometricResult(true);",
                shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }
}
