/*
 * Checks MainActivity's own behaviour through Robolectric. It covers the splash and WebView built
 * on launch, the notification channels and service start, and which links load in the WebView or
 * go to other apps. It also covers the back key, SSL and load errors, the connectivity receiver,
 * and the page's location and camera prompts. Most tests act on the WebViewClient or
 * WebChromeClient taken from the WebView's shadow and assert on the intents, permission requests
 * and loaded URLs that follow.
 */
package ru.brinevio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.brinevio.app.Harness.*;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1, 2, 8, 9, 10, 11 and the page's permission prompts of job 15. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsSplashSetsUpWebViewAndStartsService() {
        MainActivity activity = launch();
        // The splash is the second child of the root, laid over the WebView.
        ViewGroup splash = (ViewGroup) root(activity).getChildAt(1);
        WebView view = webView(activity);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals("Все в очередь!", ((TextView) splash.getChildAt(0)).getText().toString());
        assertEquals("Умные очереди, КармаN и MESH-сеть", ((TextView) splash.getChildAt(1)).getText().toString());
        assertTrue(splash.getChildAt(2) instanceof ProgressBar);
        assertEquals(ENTRY_URL, shadowOf(view).getLastLoadedUrl());
        assertNotNull(bridge(activity));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calls get a high-importance channel and background work a low one; both exist right
        // after launch.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(QueueNotificationService.CHANNEL_CALLS_ID).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(QueueNotificationService.CHANNEL_BG_ID).getImportance());
        assertEquals(QueueNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The launch itself asks for the notification permission, with request code 105.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(105, asked.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        // Finishing the page removes the splash from layout entirely with GONE.
        shadowOf(view).getWebViewClient().onPageFinished(view, ENTRY_URL);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void splashHidesOnceProgressReaches65() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        View splash = root(activity).getChildAt(1);
        // 64 leaves the splash up and 65 hides it, so the threshold includes 65.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 64);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 65);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void launchLinksLoadOwnDomainAndSendForeignToBrowser() {
        // A view link on the other own host is loaded directly, not sent out.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://queueapp-idn.example/q/express-1"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, deepLink).setup();
        WebView view = webView(controller.get());
        assertEquals("https://queueapp-idn.example/q/express-1", shadowOf(view).getLastLoadedUrl());

        // A target_url extra on a later intent loads in the same WebView.
        controller.newIntent(new Intent().putExtra("target_url", "https://queueapp.example/q/express-2"));
        assertEquals("https://queueapp.example/q/express-2", shadowOf(view).getLastLoadedUrl());

        // A host that only begins with the own domain counts as foreign: the WebView keeps its
        // previous URL and the link goes to a browser instead.
        controller.newIntent(new Intent().putExtra("target_url", "https://queueapp.example.evil.test/q/1"));
        assertEquals("https://queueapp.example/q/express-2", shadowOf(view).getLastLoadedUrl());
        Intent browser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://queueapp.example.evil.test/q/1", browser.getDataString());
    }

    @Test
    public void linksRouteToAppsBrowserOrWebView() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ya.ru")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Both this app and one other browser resolve a browsable web link. The checks below
        // expect the other package to be pinned, so external links never come back into this app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(probe, Arrays.asList(browser(activity.getPackageName()), browser("org.example.browser")));

        // false means the WebView loads the own-domain page itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://queueapp.example/q/express-1"));
        // An openExternal=1 flag, a foreign host, a foreign URL that merely mentions the domains,
        // and a PDF download all go to the other browser by package.
        for (String url : new String[]{"https://queueapp.example/pay?openExternal=1", "https://example.org/",
                "https://example.org/queueapp.example/?to=queueapp-idn.example", "https://queueapp.example/f.pdf"}) {
            // The PDF arrives through the download listener, not through URL override.
            if (url.endsWith(".pdf")) shadowOf(view).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
            else assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, started.getDataString());
            assertEquals("org.example.browser", started.getPackage());
        }
        // Non-web schemes and these web links are handed to the system with no package set, so any
        // matching app can open them.
        for (String url : new String[]{"tg://resolve?domain=q", "tel:+70000000000", "mailto:a@b.c", "https://t.me/q", "https://vk.com/q"}) {
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, started.getDataString());
            assertNull(started.getPackage());
        }
    }

    /**
     * Only the package and activity names are set, enough for the resolver to list the entry as a
     * browser.
     */
    private static ResolveInfo browser(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Browser";
        return info;
    }

    @Test
    public void backKeyWalksHistory() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        shadowOf(view).setCanGoBack(true);
        // With history, back calls goBack once and the key counts as handled.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        shadowOf(view).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Without history the count stays at 1, so the WebView is not asked to go back.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    @Test
    public void sslErrorCancelsAndMainFrameErrorReloadsEntry() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        boolean[] cancelled = {false};
        // Only cancel is overridden; the error must be cancelled, even with a null error object.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);

        view.loadUrl("https://queueapp.example/q/express-1");
        // A failed subresource leaves the page alone, while a main-frame failure reloads the entry
        // URL.
        client.onReceivedError(view, request("https://queueapp.example/img/x.png", false), null);
        assertEquals("https://queueapp.example/q/express-1", shadowOf(view).getLastLoadedUrl());
        client.onReceivedError(view, request("https://queueapp.example/q/express-1", true), null);
        assertEquals(ENTRY_URL, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void networkRecoveryFlushesPageOutbox() {
        MainActivity activity = launch();
        WebView view = webView(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected state is kept so it can be restored after going offline.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        goOffline();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Losing the network sends nothing to the page.
        assertNull(shadowOf(view).getLastEvaluatedJavascript());

        shadowOf(cm).setActiveNetworkInfo(connected);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // After reconnecting and running the looper, the receiver calls the page's flush hook with
        // false.
        assertEquals("if(window.__vqFlushOfflineOutbox)window.__vqFlushOfflineOutbox(false);", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void pagePromptsAskForLocationAndCameraAndGrant() {
        MainActivity activity = launch();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        Object[] geo = new Object[3];
        chrome.onGeolocationPermissionsShowPrompt("https://queueapp.example", (origin, allow, retain) -> {
            geo[0] = origin;
            geo[1] = allow;
            geo[2] = retain;
        });
        // The origin is allowed with retain false, so the grant is not remembered, and location
        // permissions are requested with code 102.
        assertArrayEquals(new Object[]{"https://queueapp.example", true, false}, geo);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);

        String[] granted = new String[1];
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://queueapp.example"); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = resources[0]; }
            public void deny() { }
        });
        // Video capture from the own origin is granted, and the camera permission is requested
        // with code 103.
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
        asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(103, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
    }
}
