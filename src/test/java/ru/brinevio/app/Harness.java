/*
 * Shared helpers that launch MainActivity as the launcher does and reach into its views. The
 * content root's first child holds the WebView at index 0, and the bridge and WebView client are
 * taken from the WebView's shadow. fetch imitates the WebView asking its client to intercept a
 * GET. scripts pumps the main looper to collect what the app evaluates in the page.
 */
package ru.brinevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the app launched as Android does, and the page's side of the WebView. */
final class Harness {
    /**
     * This is the URL the tests expect loaded on a plain launch and again after a main-frame
     * error.
     */
    static final String ENTRY_URL = "https://queueapp.example/app?platform=android_apk";

    static MainActivity launch() {
        // setup drives the activity through create, start and resume, so the WebView and bridge
        // exist before get returns.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    static ViewGroup root(MainActivity activity) {
        // Assumes the content view is one container with the WebView at index 0 and the splash at
        // 1; every helper below depends on that order.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(MainActivity activity) {
        return (WebView) root(activity).getChildAt(0);
    }

    static MainActivity.AndroidAppBridge bridge(MainActivity activity) {
        // Returns whatever object was registered under this exact name, and null if none was.
        return (MainActivity.AndroidAppBridge) shadowOf(webView(activity)).getJavascriptInterface("AndroidAppBridge");
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how these tests express being offline; it lasts for the rest of
        // the test.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** A GET as the WebView asks its client for it. */
    static WebResourceResponse fetch(MainActivity activity, String url) {
        WebView view = webView(activity);
        // A null result means the client let the WebView load the URL itself, and the tests read
        // that as going to the network.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url, true));
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only what a client may read is filled in: a GET with no headers, never a redirect and
        // never user-initiated.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static byte[] bytes(InputStream in) throws Exception {
        // The stream is closed even if reading fails.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    static String text(WebResourceResponse response) throws Exception {
        return new String(bytes(response.getData()), "UTF-8");
    }

    /** Runs the main looper task by task, collecting the scripts sent to the page, until one contains {@code until}. */
    static List<String> scripts(WebView view, String until) throws InterruptedException {
        // Each script is recorded once in order. The shadow keeps only the last evaluated script,
        // so tasks are run one at a time to see each one.
        List<String> seen = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        // Stops when the newest script contains until, or after 15 seconds. On timeout the list
        // comes back as is, so the caller's assertion fails instead of this loop.
        while (System.currentTimeMillis() < end && (seen.isEmpty() || !seen.get(seen.size() - 1).contains(until))) {
            if (looper.isIdle()) {
                // The 20 ms pause lets background threads, such as a download, post more work
                // before the looper is checked again.
                Thread.sleep(20);
                continue;
            }
            looper.runOneTask();
            String js = shadowOf(view).getLastEvaluatedJavascript();
            // The last script stays in the shadow after tasks that evaluate nothing, so it is
            // compared with the previous entry to avoid adding it again.
            if (js != null && (seen.isEmpty() || !js.equals(seen.get(seen.size() - 1)))) seen.add(js);
        }
        return seen;
    }
}
