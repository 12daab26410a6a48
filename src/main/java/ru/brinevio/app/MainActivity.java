/*
 * Hosts a progressive web app inside a full-screen WebView and answers many GET requests for its
 * own domain locally. The WebViewClient sends every request through interceptLocalFirstRequest.
 * That method builds QR images on the device, serves bundled pages and scripts when the network is
 * down or slow, stubs the socket endpoint, and replays cached API JSON. Page script calls the
 * native side through the AndroidAppBridge object, which shares the "brinevio_prefs" store and the
 * OfflineApiVault with the interceptor. Native code reports back by evaluating window callbacks
 * such as __vqOnNativeUpdateStatus and __vqOnNativeBiometricResult. An APK updater downloads an
 * update into the cache directory and hands it to the system installer, routing through the
 * unknown-sources settings screen first when needed.
 */
package ru.brinevio.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Главная активность: WebView с PWA; запросы к своему домену частично
 * обслуживаются из встроенных файлов и офлайн-кэша.
 */
public class MainActivity extends Activity {

    /** Стартовый URL PWA; собранная заставка (splashOverlay) только пока грузится. */
    private static final String APP_ENTRY_URL = "https://queueapp.example/app?platform=android_apk";

    /** Разрешает скачивание и установку APK внутри приложения (вне RuStore). */
    private static final boolean DIRECT_INAPP_UPDATER = true;

    /**
     * Created in onCreate. Every later use checks it for null, because bridge calls and broadcasts
     * can arrive on other threads or outside the usual lifecycle order.
     */
    private WebView webView;
    /**
     * Drawn over the WebView. Hidden for good by whichever fires first: 65% load progress or
     * onPageFinished.
     */
    private LinearLayout splashOverlay;
    /**
     * Registered in onCreate for connectivity broadcasts and unregistered in onDestroy.
     */
    private BroadcastReceiver netRecoveryReceiver;
    /**
     * Set by startInAppApkUpdate before it starts the worker thread and cleared in that thread's
     * finally block, so a second tap during a download is ignored. Volatile because the JS bridge
     * thread and the download thread both touch it.
     */
    private volatile boolean apkDownloadInProgress = false;
    /**
     * True only while the unknown-sources settings screen (request 210) is open on behalf of an
     * install; onActivityResult reads it to decide whether to retry the install.
     */
    private volatile boolean pendingInstallAfterPermission = false;

    /**
     * Treats a missing ConnectivityManager, no active network, or any thrown exception as offline,
     * so every offline branch in the interceptor also runs when the check itself fails.
     */
    private boolean hasNetworkConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pushes an updater state, a percent and a text to page script. It is a no-op before KitKat,
     * because evaluateJavascript does not exist there.
     */
    private void emitNativeUpdateStatus(final String state, final int pct, final String detail) {
        if (webView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled. For example, it's becomes it\'s inside the single-quoted JS literal. state and
        // pct are inserted without escaping, so callers pass only fixed words and integers.
        final String safeDetail = detail == null ? "" : detail.replace("\\", "\\\\").replace("'", "\\'");
        // Posting to the WebView's thread lets the download worker thread call this method.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(
                        "if(window.__vqOnNativeUpdateStatus)window.__vqOnNativeUpdateStatus('"
                                + state + "'," + pct + ",'" + safeDetail + "');",
                        null);
            }
        });
    }

    /**
     * Tells whether this app may launch the package installer.
     */
    private boolean canInstallApkPackages() {
        // Below Android O the install permission is granted at install time, so no check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            // The method is looked up by reflection, so this still compiles against SDKs that lack
            // the method.
            java.lang.reflect.Method canInstall = getPackageManager().getClass().getMethod("canRequestPackageInstalls");
            Object result = canInstall.invoke(getPackageManager());
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            // A failed lookup counts as allowed, so the flow goes on to the installer and the
            // system shows its own prompt.
            return true;
        }
    }

    /**
     * Must run on the UI thread. It is reached from the download thread through runOnUiThread, and
     * again from onActivityResult after the settings screen closes.
     */
    private void promptOrLaunchApkInstaller() {
        File apkFile = new File(getCacheDir(), "brinevio_update.apk");
        // The file exists only after a finished download has been renamed from its .part name.
        if (!apkFile.exists()) {
            emitNativeUpdateStatus("error", 0, "Файл обновления не найден");
            return;
        }
        // When install permission is missing, the flow detours through system settings.
        // onActivityResult (request 210) re-checks the permission and calls this method again.
        if (!canInstallApkPackages()) {
            pendingInstallAfterPermission = true;
            emitNativeUpdateStatus("need_permission", 100,
                    "Включите тумблер «Разрешить установку» один раз и нажмите «Назад»");
            try {
                // If this settings intent cannot start, the catch falls through and the installer
                // is launched anyway.
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(settings, 210);
                return;
            } catch (Exception ignored) {}
        }
        // Reached either with permission already granted or after the settings launch failed, so
        // the retry flag is cleared.
        pendingInstallAfterPermission = false;
        try {
            // The APK is passed as a content URI with a read grant instead of a file path, so the
            // installer process can open the file that lives in the app's private cache.
            Uri apkUri = Uri.parse("content://ru.brinevio.app.updateprovider/update.apk");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
            // The "installing" status only means the installer screen was opened; the install
            // result is not reported back.
            emitNativeUpdateStatus("installing", 100,
                    "Подтвердите «Установить» в окне Android");
        } catch (Exception e) {
            emitNativeUpdateStatus("error", 0, "Не удалось открыть установщик: " + e.getMessage());
        }
    }

    /**
     * Maps the recorded installer package to one of two values. Any name containing one of the
     * store markers becomes "ru.vk.store"; everything else becomes "direct", including a null
     * installer (for example, an APK installed by hand) and a lookup that throws.
     */
    private String detectInstallerPackage() {
        try {
            String source = getPackageManager().getInstallerPackageName(getPackageName());
            if (source != null && (source.contains("ru.vk.store")
                    || source.contains("rustore")
                    || source.contains("ru.vk.market"))) {
                return "ru.vk.store";
            }
        } catch (Exception ignored) {}
        return "direct";
    }

    /**
     * Opens a URL outside the WebView, preferring a real browser over this app.
     */
    private void openUrlInSystemBrowser(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A probe intent for a generic HTTPS link lists the installed browsers. The first one
            // that is not this app is pinned with setPackage. Without the pin, an intent filter
            // that this app declares for its own links could route the URL straight back here.
            Intent webProbe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://ya.ru"));
            webProbe.addCategory(Intent.CATEGORY_BROWSABLE);
            List<ResolveInfo> browsers = getPackageManager().queryIntentActivities(webProbe, 0);
            if (browsers != null) {
                for (ResolveInfo ri : browsers) {
                    if (ri != null && ri.activityInfo != null) {
                        String pkg = ri.activityInfo.packageName;
                        if (pkg != null && !pkg.equals(getPackageName())) {
                            browserIntent.setPackage(pkg);
                            break;
                        }
                    }
                }
            }
            // With no other browser found, the intent stays unpinned and the system chooses.
            startActivity(browserIntent);
        } catch (Exception e) {
            try {
                // The fallback drops both the category and the pinned package, in case either one
                // made the first start fail.
                Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(fallback);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the asset path of the bundled copy for a request path, or null when no bundled copy
     * exists.
     */
    private String mapPathToBundledAsset(String path) {
        if (path == null) return null;
        if ("/".equals(path) || "/app".equals(path) || "/app.html".equals(path)) return "www/app.html";
        // Prefix routes serve one page for a whole family of deep links. For example, /f/anything
        // returns folk-stand.html and /q/abc returns client.html, and the page script reads the
        // rest of the path itself.
        if ("/folk-stand.html".equals(path) || path.startsWith("/f/")) return "www/folk-stand.html";
        if ("/client.html".equals(path) || path.startsWith("/q/")) return "www/client.html";
        if ("/dashboard".equals(path) || "/dashboard.html".equals(path)) return "www/dashboard.html";
        if ("/admin.html".equals(path) || path.startsWith("/admin/")) return "www/admin.html";
        if ("/style.css".equals(path)) return "www/style.css";
        if ("/css/style.css".equals(path)) return "www/css/style.css";
        if ("/manifest.json".equals(path)) return "www/manifest.json";
        if ("/js/offline-sync.js".equals(path)) return "www/js/offline-sync.js";
        if ("/js/i18n.js".equals(path)) return "www/js/i18n.js";
        if ("/js/app-updater.js".equals(path)) return "www/js/app-updater.js";
        if ("/js/app-lock.js".equals(path)) return "www/js/app-lock.js";
        if ("/img/logo.jpg".equals(path)) return "www/img/logo.jpg";
        if ("/img/karman-logo.png".equals(path)) return "www/img/karman-logo.png";
        if ("/img/karman-logo.jpg".equals(path)) return "www/img/karman-logo.jpg";
        if (path.startsWith("/img/promo/ad_banner_")) return "www" + path;
        // Null means "not bundled"; the interceptor then handles the request as an API or socket
        // call, or leaves it to the network.
        return null;
    }

    /**
     * Chooses the MIME type from the file extension only. Anything not listed, such as .webp or
     * .svg, is served as application/octet-stream.
     */
    private String guessMimeType(String assetPath) {
        if (assetPath.endsWith(".html")) return "text/html";
        if (assetPath.endsWith(".js")) return "application/javascript";
        if (assetPath.endsWith(".css")) return "text/css";
        if (assetPath.endsWith(".json")) return "application/json";
        if (assetPath.endsWith(".png")) return "image/png";
        if (assetPath.endsWith(".jpg") || assetPath.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /**
     * The returned response owns the asset stream, and the WebView reads it. A missing asset gives
     * null, which callers treat as "fall through".
     */
    private WebResourceResponse openBundledAssetResponse(String assetPath) {
        try {
            java.io.InputStream is = getAssets().open(assetPath);
            String mime = guessMimeType(assetPath);
            // A charset is declared only for textual types; binary images get a null encoding.
            String enc = mime.startsWith("text/") || mime.contains("javascript") || mime.contains("json") ? "UTF-8" : null;
            return new WebResourceResponse(mime, enc, is);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fetches a URL synchronously on the calling thread, which for shouldInterceptRequest is a
     * WebView worker thread, not the UI thread. It returns the body, or null on a non-200 code, on
     * a body shorter than minBytes, or on any exception.
     */
    private byte[] fetchLiveResourceWithFastTimeout(String targetUrl, int minBytes) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(targetUrl).openConnection();
            conn.setRequestMethod("GET");
            // With a 2.5 s connect timeout and a 3.5 s read timeout, a bad network costs about six
            // seconds at most before the bundled copy is used.
            conn.setConnectTimeout(2500);
            conn.setReadTimeout(3500);
            conn.setRequestProperty("User-Agent", "BrineVioAndroidApp/2.4.0");
            // Redirects are followed by HttpURLConnection's default behaviour; any final status
            // other than 200 gives null.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                java.io.InputStream in = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int r;
                while ((r = in.read(buf)) != -1) baos.write(buf, 0, r);
                in.close();
                byte[] data = baos.toByteArray();
                // The size floor rejects tiny bodies, such as an empty error page from a proxy,
                // which would otherwise replace a working bundled page.
                if (data.length >= minBytes) return data;
            }
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Null tells the caller to serve the bundled asset instead.
        return null;
    }

    /**
     * Обслуживает GET-запросы к своему домену: офлайн-QR, встроенные файлы
     * (страницы и скрипты — если нет сети или живая загрузка не удалась),
     * заглушки socket.io и кэш API без сети.
     */
    @SuppressWarnings("deprecation")
    private WebResourceResponse interceptLocalFirstRequest(Uri uri, String method) {
        // Returns null to let the WebView load the request normally. Every early return below
        // answers locally instead.
        if (uri == null) return null;
        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
        // This is a substring test on the host, unlike the exact and suffix test in
        // isAppDomainUrl.
        boolean isPrimaryDomain = host.contains("queueapp.example") || host.contains("queueapp-idn.example");
        // Only GET requests are answered locally. On Lollipop and later the real method comes from
        // the request, so POSTs and other writes always reach the server.
        if (!isPrimaryDomain || !"GET".equalsIgnoreCase(method)) return null;
        String path = uri.getPath() != null ? uri.getPath() : "/";
        // Offline QR images are built on the device, online or offline. The image encodes the text
        // query parameter, or the fixed word BRINEVIO when that parameter is absent.
        if ("/api/offline-qr".equals(path)) {
            String payload = uri.getQueryParameter("text");
            if (payload == null) payload = "BRINEVIO";
            byte[] png = OfflineQrGenerator.renderQrPngBytes(payload, 340);
            return new WebResourceResponse("image/png", null, new ByteArrayInputStream(png));
        }
        // Offline, any /api/karma/.../qr image is drawn from the loyalty_code that
        // syncLoyaltyProfile last stored, with a placeholder if nothing was stored.
        if (!hasNetworkConnection() && path.startsWith("/api/karma/") && path.endsWith("/qr")) {
            SharedPreferences prefs = getSharedPreferences("brinevio_prefs", MODE_PRIVATE);
            String code = prefs.getString("loyalty_code", "KARM-OFFLINE");
            byte[] png = OfflineQrGenerator.renderQrPngBytes(code, 340);
            return new WebResourceResponse("image/png", null, new ByteArrayInputStream(png));
        }
        // Offline, the peer invite endpoint returns JSON whose qrDataUrl points back at
        // /api/offline-qr. The image request then loops back into this method and gets rendered
        // locally.
        if (!hasNetworkConnection() && path.startsWith("/api/queues/") && path.endsWith("/peer-invite-qr")) {
            String[] parts = path.split("/");
            // For example, /api/queues/abc/peer-invite-qr splits into "", "api", "queues", "abc",
            // "peer-invite-qr", so parts[3] is "abc". A shorter path falls back to the fixed queue
            // id.
            String qid = parts.length > 3 ? parts[3] : "express-counter-1";
            String invite = "/api/offline-qr?text=" + Uri.encode("https://queueapp.example/q/" + qid);
            String out = "{\"qrDataUrl\":\"" + invite + "\",\"inviteUrl\":\"https://queueapp.example/q/" + qid + "\"}";
            return new WebResourceResponse("application/json", "UTF-8",
                    new ByteArrayInputStream(out.getBytes(java.nio.charset.Charset.forName("UTF-8"))));
        }
        // Bundled files are handled in two groups. Binary files (images, manifest JSON) are always
        // served from assets. Textual files (html, js, css) try the live server first.
        String bundledPath = mapPathToBundledAsset(path);
        if (bundledPath != null) {
            boolean textLike = bundledPath.endsWith(".html") || bundledPath.endsWith(".js") || bundledPath.endsWith(".css");
            // Binary assets are served from disk even when online, which saves a network round
            // trip. If opening fails, the request continues below.
            if (!textLike) {
                WebResourceResponse a = openBundledAssetResponse(bundledPath);
                if (a != null) return a;
            }
        }
        // This branch handles paths with no text asset: unbundled paths and binary assets that
        // failed to open. Text assets skip to the live-or-bundled logic at the end.
        if (bundledPath == null || !(bundledPath.endsWith(".html") || bundledPath.endsWith(".js") || bundledPath.endsWith(".css"))) {
            // Offline, socket.io is stubbed. A script request gets a fake window.io whose methods
            // do nothing, and a polling request gets the body "0", so page code that expects a
            // socket loads without errors.
            if (!hasNetworkConnection() && path.startsWith("/socket.io/")) {
                if (path.endsWith(".js")) {
                    String stub = "window.io=window.io||function(){return{on:function(){},emit:function(){},off:function(){},disconnect:function(){},connected:false};};";
                    return new WebResourceResponse("application/javascript", "UTF-8",
                            new ByteArrayInputStream(stub.getBytes(java.nio.charset.Charset.forName("UTF-8"))));
                }
                // For example, /socket.io/?EIO=4 offline returns a plain "0".
                return new WebResourceResponse("text/plain", "UTF-8",
                        new ByteArrayInputStream("0".getBytes(java.nio.charset.Charset.forName("UTF-8"))));
            }
            // Offline API reads are answered from OfflineApiVault, which the page fills through
            // saveApiCache.
            if (!hasNetworkConnection() && path.startsWith("/api/")) {
                // The lookup first uses the path plus query with a leading ?t= cache-buster
                // removed: /api/x?t=123 looks up /api/x. A ?t= that is not the first parameter
                // stays, so /api/x?a=1&t=2 is looked up as a whole, and on a miss the bare path is
                // tried.
                String cacheKey = path + (uri.getQuery() != null && !uri.getQuery().isEmpty() ? ("?" + uri.getQuery()) : "");
                String local = OfflineApiVault.getCachedJson(this,
                        cacheKey.indexOf("?t=") >= 0 ? cacheKey.substring(0, cacheKey.indexOf("?t=")) : cacheKey);
                // The bare path is the second fallback, so a cached /api/x also answers /api/x?a=1
                // when offline.
                if (local == null) local = OfflineApiVault.getCachedJson(this, path);
                if (local != null)
                    return new WebResourceResponse("application/json", "UTF-8",
                            new ByteArrayInputStream(local.getBytes(java.nio.charset.Charset.forName("UTF-8"))));
                // On a cache miss, offline reads still get valid JSON: an empty karma profile for
                // karma paths, and an empty array for everything else, so page code that parses
                // the response does not fail.
                String empty = path.contains("/karma/")
                        ? "{\"clientId\":\"offline\",\"balance\":0,\"loyaltyCode\":\"KARM-LOCAL\",\"history\":[]}"
                        : "[]";
                return new WebResourceResponse("application/json", "UTF-8",
                        new ByteArrayInputStream(empty.getBytes(java.nio.charset.Charset.forName("UTF-8"))));
            }
            return null;
        }
        // Offline, textual pages and scripts come straight from assets, with no attempt at a
        // network fetch.
        if (!hasNetworkConnection()) {
            return openBundledAssetResponse(bundledPath);
        }
        // Online, the live copy is preferred so server-side changes show up. The 64-byte floor
        // makes a near-empty body fall back to the bundled copy.
        byte[] live = fetchLiveResourceWithFastTimeout(uri.toString(), 64);
        if (live != null) {
            String mime = guessMimeType(bundledPath);
            // The live body gets the MIME type guessed from the bundled path and a UTF-8 charset;
            // the server's own headers are not forwarded.
            return new WebResourceResponse(mime, "UTF-8", new ByteArrayInputStream(live));
        }
        // A slow or failed live fetch falls back to the bundled copy; if that asset is also
        // missing, null lets the WebView try the network.
        return openBundledAssetResponse(bundledPath);
    }

    /**
     * Builds the view tree by hand, configures the WebView and its clients, registers the
     * connectivity receiver, and then loads either the launch intent's URL or the entry URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#0f172a"));
            getWindow().setNavigationBarColor(Color.parseColor("#ffffff"));
        }
        // Request code 105 is shared with the bridge method requestPushPermission; no result
        // handler reads it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 105);
            } catch (Exception ignored) {}
        }

        // The notification channels are created before the service starts, so the service can post
        // notifications right away.
        try {
            QueueNotificationService.ensureNotificationChannels(this);
            Intent serviceIntent = new Intent(this, QueueNotificationService.class);
            startService(serviceIntent);
        } catch (Exception ignored) {}

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        root.setBackgroundColor(Color.parseColor("#f1f5f9"));

        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        webView.setBackgroundColor(Color.parseColor("#f1f5f9"));
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        // Consuming every long click turns off the WebView's text-selection and context menus.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        root.addView(webView);

        // Added to root after the WebView, so FrameLayout draws it on top and it covers the blank
        // page until loading hides it.
        splashOverlay = new LinearLayout(this);
        splashOverlay.setOrientation(LinearLayout.VERTICAL);
        splashOverlay.setGravity(Gravity.CENTER);
        splashOverlay.setBackgroundColor(Color.parseColor("#0f172a"));
        splashOverlay.setPadding(48, 48, 48, 48);
        splashOverlay.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        TextView title = new TextView(this);
        title.setText("Все в очередь!");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        splashOverlay.addView(title);

        TextView sub = new TextView(this);
        sub.setText("Умные очереди, КармаN и MESH-сеть");
        sub.setTextColor(Color.parseColor("#93c5fd"));
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 12, 0, 32);
        splashOverlay.addView(sub);

        ProgressBar progress = new ProgressBar(this);
        splashOverlay.addView(progress);
        // The overlay must be added last for it to sit on top.
        root.addView(splashOverlay);
        // The content view is set before the WebView is configured; no page loads until
        // handleLaunchIntent at the end of onCreate.
        setContentView(root);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // The extra user-agent token matches the one fetchLiveResourceWithFastTimeout and the
        // updater send, so the server sees the same client identity for WebView and native
        // requests.
        settings.setUserAgentString(settings.getUserAgentString() + " BrineVioAndroidApp/2.4.0");
        // Page script reaches the nested bridge as window.AndroidAppBridge. Its methods run on a
        // WebView background thread, which is why the ones that touch views use runOnUiThread.
        webView.addJavascriptInterface(new AndroidAppBridge(), "AndroidAppBridge");
        // Downloads are not handled in the WebView; the URL goes to an external browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                openUrlInSystemBrowser(url);
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // The two shouldInterceptRequest overloads split the work by API level so each request is
        // intercepted once. On Lollipop and later, WebViewClient's default request overload calls
        // the string overload, which the version check at 433 then skips.
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Below Lollipop only the string form is called, and every request is assumed to
                // be a GET.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && url != null) {
                    WebResourceResponse local = interceptLocalFirstRequest(Uri.parse(url), "GET");
                    if (local != null) return local;
                }
                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The version check mirrors the one in the string overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null) {
                    WebResourceResponse local = interceptLocalFirstRequest(request.getUrl(), request.getMethod());
                    if (local != null) return local;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) return false;
                // Page code marks links to leave the app with openExternal=1, which forces the
                // system browser even for the app's own domain.
                if (url.contains("openExternal=1")) {
                    openUrlInSystemBrowser(url);
                    return true;
                }
                // Messaging, phone and mail links go to whatever app handles them.
                if (url.startsWith("tg:") || url.startsWith("vk:") || url.startsWith("tel:") || url.startsWith("mailto:")
                        || url.contains("t.me/")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        // Returning true even on failure keeps the WebView from trying to load an
                        // unknown scheme as a page.
                        return true;
                    }
                }
                if (url.contains("vk.com/") || url.contains("vk.me/")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                        return true;
                    }
                }
                // Чужие сайты открываются в системном браузере
                if (url.startsWith("http") && !isAppDomainUrl(url.replaceFirst("^http:", "https:"))) {
                    // The isAppDomainUrl check in the condition above treats http: app links as
                    // https:, so they stay in the WebView; only foreign http(s) hosts leave.
                    openUrlInSystemBrowser(url);
                    return true;
                }
                // App-domain pages and other schemes load inside the WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This is the fallback hide for pages that finish without reaching 65% progress in
                // onProgressChanged.
                splashOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are never overridden; the load is cancelled.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older error callback cannot tell subresources from the main frame, so any
                // error reloads the entry URL.
                view.loadUrl(APP_ENTRY_URL);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On newer APIs only a failed main-frame load reloads the entry URL; failed images
                // or scripts leave the page in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request != null && request.isForMainFrame()) {
                    view.loadUrl(APP_ENTRY_URL);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The splash is hidden at 65% progress instead of waiting for the whole load; the
                // visibility check makes repeat callbacks no-ops.
                if (newProgress >= 65 && splashOverlay.getVisibility() == View.VISIBLE) {
                    splashOverlay.setVisibility(View.GONE);
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    }, 102);
                }
                // The origin is allowed for this session only (retain false). The callback is
                // answered right away, without waiting for the result of the runtime permission
                // request above.
                callback.invoke(origin, true, false);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{ Manifest.permission.CAMERA }, 103);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Every resource the page asks for is granted right away; the camera
                    // permission request above runs alongside and is not awaited.
                    request.grant(request.getResources());
                }
            }
        });

        // When connectivity returns, page script is asked to send its queued offline writes; false
        // is passed as the flush argument.
        netRecoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts also arrive when the network drops, so the flush runs only if a
                // connection exists right now.
                if (hasNetworkConnection() && webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript(
                            "if(window.__vqFlushOfflineOutbox)window.__vqFlushOfflineOutbox(false);",
                            null
                    );
                }
            }
        };
        try {
            // A registration failure is swallowed, so outbox flushing on reconnect then does not
            // happen.
            registerReceiver(netRecoveryReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception ignored) {}

        // A cold start passes true, so the entry URL loads when the intent carries no app-domain
        // link.
        handleLaunchIntent(getIntent(), true);
    }

    /**
     * Receives results from two flows: 209 is the device-credential screen started by
     * requestDeviceBiometricUnlock, and 210 is the unknown-sources settings screen started by
     * promptOrLaunchApkInstaller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the credential screen means the user confirmed; anything else, including
        // back, reports false to the page.
        if (requestCode == 209 && webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final boolean ok = resultCode == Activity.RESULT_OK;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(
                            "if(window.__vqOnNativeBiometricResult)window.__vqOnNativeBiometricResult("
                                    + (ok ? "true" : "false") + ");",
                            null);
                }
            });
        }
        // The settings screen returns no useful result code, so the permission is queried again
        // instead.
        if (requestCode == 210 && pendingInstallAfterPermission) {
            if (canInstallApkPackages()) {
                promptOrLaunchApkInstaller();
            } else {
                // The flag is cleared so a later return from settings does not start another
                // install attempt.
                pendingInstallAfterPermission = false;
                emitNativeUpdateStatus("error", 100,
                        "Разрешение на установку не выдано — попробуйте снова");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes a later getIntent() return this intent instead of the one from the first
        // launch.
        setIntent(intent);
        // false keeps the current page when the new intent carries no app-domain URL.
        handleLaunchIntent(intent, false);
    }

    /**
     * Matches only https URLs whose host is exactly one of the two app domains or one of their
     * subdomains. For example, app.queueapp.example passes, and evilqueueapp.example fails because
     * the suffix test needs the leading dot.
     */
    private boolean isAppDomainUrl(String url) {
        // http: URLs fail here; shouldOverrideUrlLoading rewrites the scheme to https: before
        // calling this.
        if (url == null || !url.startsWith("https://")) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase();
        return host.equals("queueapp.example") || host.endsWith(".queueapp.example")
                || host.equals("queueapp-idn.example") || host.endsWith(".queueapp-idn.example");
    }

    /**
     * The target_url extra takes precedence over the intent data URI, and only https links are
     * considered. An app-domain link loads in the WebView and returns early. A foreign link opens
     * in the browser and still falls through to the default load on a cold start.
     */
    private void handleLaunchIntent(Intent intent, boolean allowDefaultLoad) {
        if (intent != null) {
            String targetUrl = intent.getStringExtra("target_url");
            Uri data = intent.getData();
            // The null check on intent lets a missing intent fall through to the default load.
            if (targetUrl != null && targetUrl.startsWith("https://")) {
                if (isAppDomainUrl(targetUrl)) {
                    webView.loadUrl(targetUrl);
                    return;
                }
                // Чужие сайты открываются в системном браузере
                openUrlInSystemBrowser(targetUrl);
            } else if (data != null && data.toString().startsWith("https://")) {
                if (isAppDomainUrl(data.toString())) {
                    webView.loadUrl(data.toString());
                    return;
                }
                openUrlInSystemBrowser(data.toString());
            }
        }
        // On a cold start with no usable link, or with only a foreign link, the WebView still
        // needs a page.
        if (allowDefaultLoad) {
            webView.loadUrl(APP_ENTRY_URL);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through WebView history first and leaves the activity only when there is no
        // history.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Unregistering can throw if registration failed in onCreate; the exception is swallowed.
        try {
            if (netRecoveryReceiver != null) unregisterReceiver(netRecoveryReceiver);
        } catch (Exception ignored) {}
        super.onDestroy();
    }

    public class AndroidAppBridge {
        /**
         * Stores the client id and the ticket list in the shared preferences, then sends a start
         * intent to the notification service.
         */
        @JavascriptInterface
        public void syncState(String clientId, String ticketsCsv) {
            try {
                SharedPreferences prefs = getSharedPreferences("brinevio_prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // An empty client id never overwrites a stored one, but an empty ticketsCsv does
                // replace the stored list, because only null is skipped for tickets.
                if (clientId != null && !clientId.isEmpty()) {
                    editor.putString("clientId", clientId);
                }
                // An empty string is written through, which clears the stored tickets.
                if (ticketsCsv != null) {
                    editor.putString("ticketsCsv", ticketsCsv);
                }
                editor.apply();
                // Перезапуск сервиса уведомлений с обновлёнными билетами
                Intent serviceIntent = new Intent(MainActivity.this, QueueNotificationService.class);
                // startService delivers a fresh intent to the service whether or not it is already
                // running.
                startService(serviceIntent);
            } catch (Exception ignored) {}
        }

        /**
         * Caches the loyalty profile; loyalty_code is what the offline karma QR in
         * interceptLocalFirstRequest renders.
         */
        @JavascriptInterface
        public void syncLoyaltyProfile(String clientId, String karmaBalance, String krmnBalance, String loyaltyCode) {
            try {
                SharedPreferences prefs = getSharedPreferences("brinevio_prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if (clientId != null && !clientId.isEmpty()) editor.putString("clientId", clientId);
                if (karmaBalance != null && !karmaBalance.isEmpty()) editor.putString("karma_balance", karmaBalance);
                if (krmnBalance != null && !krmnBalance.isEmpty()) editor.putString("krmn_balance", krmnBalance);
                // The dash placeholder the page shows when no code is known is never stored, so it
                // cannot overwrite a real code.
                if (loyaltyCode != null && !loyaltyCode.isEmpty() && !"—".equals(loyaltyCode)) {
                    editor.putString("loyalty_code", loyaltyCode);
                }
                editor.apply();
            } catch (Exception ignored) {}
        }

        /**
         * Writes to the same vault that interceptLocalFirstRequest reads offline, so the key
         * should be the request path plus query without a leading ?t=.
         */
        @JavascriptInterface
        public void saveApiCache(String key, String json) {
            OfflineApiVault.putCachedJson(MainActivity.this, key, json);
        }

        /**
         * Returns the cached JSON for a key, or an empty string when nothing is cached.
         */
        @JavascriptInterface
        public String getApiCache(String key) {
            String json = OfflineApiVault.getCachedJson(MainActivity.this, key);
            // A miss becomes "" instead of null, so page script sees a string either way.
            return json == null ? "" : json;
        }

        /**
         * Stores the page's queue of offline writes, which the page flushes when
         * netRecoveryReceiver calls __vqFlushOfflineOutbox.
         */
        @JavascriptInterface
        public void saveOfflineOutbox(String json) {
            OfflineApiVault.saveOutboxJson(MainActivity.this, json);
        }

        /**
         * Returns the stored offline outbox JSON as held by OfflineApiVault.
         */
        @JavascriptInterface
        public String getOfflineOutbox() {
            return OfflineApiVault.getOutboxJson(MainActivity.this);
        }

        /**
         * Shows an immediate notification at most once per id.
         */
        @JavascriptInterface
        public void notifyNow(String id, String title, String body, String link) {
            try {
                // A missing id gets a fresh timestamp id, so such calls are never deduplicated.
                String safeId = (id == null || id.isEmpty()) ? ("js_" + System.currentTimeMillis()) : id;
                SharedPreferences prefs = getSharedPreferences("brinevio_prefs", MODE_PRIVATE);
                // The shown marker is checked and set through the same preferences as the service,
                // so the page and the service do not post the same id twice.
                if (QueueNotificationService.wasNotificationShown(prefs, safeId)) {
                    return;
                }
                QueueNotificationService.markNotificationShown(prefs, safeId);
                QueueNotificationService.showHighPriorityNotification(
                        MainActivity.this,
                        safeId,
                        title == null ? "Все в очередь!" : title,
                        body == null ? "" : body,
                        link == null ? APP_ENTRY_URL : link
                );
            } catch (Exception ignored) {}
        }

        /**
         * Asks for the notification permission at runtime on Android 13 and later; older versions
         * need no request.
         */
        @JavascriptInterface
        public void requestPushPermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 105);
                } catch (Exception ignored) {}
            }
        }

        /**
         * The URL is opened on the UI thread because bridge calls arrive on a background thread.
         */
        @JavascriptInterface
        public void openExternalUrl(String url) {
            if (url == null || url.isEmpty()) return;
            // Wrapping the call in runOnUiThread moves the intent start off the bridge thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openUrlInSystemBrowser(url);
                }
            });
        }

        /** Код версии APK. */
        @JavascriptInterface
        public int getAppVersionCode() {
            return 10;
        }

        /**
         * Returns the fixed version name, the same text used in the user-agent tokens.
         */
        @JavascriptInterface
        public String getAppVersionName() {
            return "2.4.0";
        }

        /**
         * True only when the direct updater is turned on and the app was not installed by the
         * store, so the page can decide whether to offer a native download.
         */
        @JavascriptInterface
        public boolean supportsInAppApkInstall() {
            if (!DIRECT_INAPP_UPDATER) return false;
            // A store install must update through the store, so the in-app install is refused.
            return !"ru.vk.store".equals(detectInstallerPackage());
        }

        /**
         * Downloads an APK on a worker thread and reports progress through
         * __vqOnNativeUpdateStatus. Store installs are handed to triggerAppUpdate instead.
         */
        @JavascriptInterface
        public void startInAppApkUpdate(String apkUrl) {
            // The store path ignores the APK and opens the store listing.
            if (!DIRECT_INAPP_UPDATER || "ru.vk.store".equals(detectInstallerPackage())) {
                triggerAppUpdate(apkUrl, "rustore://apps.rustore.ru/app/ru.brinevio.app");
                return;
            }
            // A second call while a download runs returns without any status; the page already
            // gets progress from the first call.
            if (apkDownloadInProgress) return;
            apkDownloadInProgress = true;
            emitNativeUpdateStatus("downloading", 1, "Подключение к серверу...");
            // Network and file I/O run off the UI thread. Only the final installer launch returns
            // to it, through runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    java.io.InputStream in = null;
                    FileOutputStream out = null;
                    HttpURLConnection conn = null;
                    try {
                        // The starting URL must be on the app domain; any other value is swapped
                        // for the fixed download URL.
                        String targetUrl = isAppDomainUrl(apkUrl)
                                ? apkUrl : "https://www.queueapp.example/download/queueapp.apk";
                        // At most three requests are made. Each 3xx reply replaces targetUrl with
                        // its Location header and loops; running out of attempts reaches the error
                        // at the end.
                        for (int redirect = 0; redirect < 3; redirect++) {
                            conn = (HttpURLConnection) new URL(targetUrl).openConnection();
                            conn.setRequestMethod("GET");
                            conn.setConnectTimeout(12000);
                            conn.setReadTimeout(20000);
                            // HttpURLConnection follows same-protocol redirects itself. The manual
                            // loop catches the ones it hands back, such as a switch between http
                            // and https.
                            conn.setInstanceFollowRedirects(true);
                            conn.setRequestProperty("User-Agent", "BrineVioAndroidApp/2.4.0");
                            int code = conn.getResponseCode();
                            // 307 and 308 are written as numbers because HttpURLConnection has no
                            // named constants for them.
                            if (code == HttpURLConnection.HTTP_MOVED_PERM
                                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                                    || code == HttpURLConnection.HTTP_SEE_OTHER
                                    || code == 307 || code == 308) {
                                String location = conn.getHeaderField("Location");
                                conn.disconnect();
                                // A redirect without a Location header stops the loop and reports
                                // the last status as an error.
                                if (location == null || location.isEmpty()) break;
                                targetUrl = location;
                                continue;
                            }
                            // A return inside the try still runs the finally block, so the
                            // in-progress flag is cleared on this path too.
                            if (code != HttpURLConnection.HTTP_OK) {
                                emitNativeUpdateStatus("error", 0, "Сервер ответил кодом " + code);
                                return;
                            }
                            // getContentLength is -1 when the length is unknown, which selects the
                            // estimated-progress branch below.
                            int total = conn.getContentLength();
                            // Data is written to a .part file and renamed only after a full read,
                            // so the installer never opens a half-written APK.
                            File partFile = new File(getCacheDir(), "brinevio_update.apk.part");
                            File apkFile = new File(getCacheDir(), "brinevio_update.apk");
                            in = conn.getInputStream();
                            out = new FileOutputStream(partFile);
                            byte[] buf = new byte[16384];
                            int read;
                            long downloaded = 0;
                            // Starting at 1 matches the status already sent and puts the first
                            // report at 4% or more.
                            int lastPct = 1;
                            while ((read = in.read(buf)) != -1) {
                                out.write(buf, 0, read);
                                downloaded += read;
                                int pct;
                                // With a known length, for example 500,000 of 1,000,000 bytes
                                // gives 50. The value is clamped to 2–99 so the bar never reads
                                // 100 before the rename.
                                if (total > 0) {
                                    pct = (int) (downloaded * 100 / total);
                                    pct = Math.min(99, Math.max(2, pct));
                                } else {
                                    // With an unknown length, progress is estimated at 1% per
                                    // 30,000 bytes and capped at 95. For example, 900,000 bytes
                                    // reads as 30.
                                    pct = Math.min(95, (int) (downloaded / 30000));
                                }
                                // Status is sent only on a 3-point step or at 99, which limits JS
                                // calls. For example, with lastPct 4, values 5 and 6 are skipped
                                // and 7 is sent.
                                if (pct >= lastPct + 3 || pct == 99) {
                                    lastPct = pct;
                                    long kb = downloaded / 1024;
                                    String detail = total > 0
                                            ? (kb + " / " + (total / 1024) + " КБ")
                                            : (kb + " КБ");
                                    emitNativeUpdateStatus("downloading", pct, detail);
                                }
                            }
                            out.flush();
                            out.close();
                            out = null;
                            in.close();
                            in = null;
                            // The old APK is deleted first, because renameTo may fail when the
                            // target exists.
                            if (apkFile.exists()) apkFile.delete();
                            // The result of renameTo is not checked; if it fails,
                            // promptOrLaunchApkInstaller reports that the file is missing.
                            partFile.renameTo(apkFile);
                            emitNativeUpdateStatus("ready", 100, "Загрузка завершена! Открываем установку...");
                            // The installer intent and the settings detour must start on the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    promptOrLaunchApkInstaller();
                                }
                            });
                            return;
                        }
                        // Перенаправления закончились без ответа 200
                        emitNativeUpdateStatus("error", 0, "Сервер ответил кодом " + conn.getResponseCode());
                    } catch (Exception e) {
                        emitNativeUpdateStatus("error", 0, "Ошибка загрузки: " + e.getMessage());
                    } finally {
                        // Clearing the flag here covers success, error codes and exceptions alike,
                        // so a later tap can retry.
                        apkDownloadInProgress = false;
                        try { if (out != null) out.close(); } catch (Exception ignored) {}
                        try { if (in != null) in.close(); } catch (Exception ignored) {}
                        if (conn != null) conn.disconnect();
                    }
                }
            }).start();
        }

        /** Проверка, защищено ли устройство системной блокировкой (PIN, пароль, биометрия). */
        @JavascriptInterface
        public boolean isDeviceBiometricAvailable() {
            // Reports whether any secure lock screen exists: PIN, pattern, password or biometrics.
            // Before Lollipop it always reports false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    // isKeyguardSecure counts a PIN, pattern or password as well as biometrics.
                    return km != null && km.isKeyguardSecure();
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }

        /** Системное окно биометрии/PIN; результат шлёт evaluateJavascript("__vqOnNativeBiometricResult"). */
        @JavascriptInterface
        public void requestDeviceBiometricUnlock(String title, String subtitle) {
            // Every outcome reaches the page as one __vqOnNativeBiometricResult call: later
            // through onActivityResult 209, or right away with false.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                            if (km != null && km.isKeyguardSecure()) {
                                CharSequence cTitle = title != null ? title : "Все в очередь!";
                                CharSequence cDesc = subtitle != null ? subtitle : "Подтвердите личность для входа";
                                // The returned intent is null when the device has no secure lock,
                                // and then the page gets false.
                                Intent intent = km.createConfirmDeviceCredentialIntent(cTitle, cDesc);
                                if (intent != null) {
                                    // Code 209 is the one onActivityResult checks to report the
                                    // result.
                                    startActivityForResult(intent, 209);
                                    return;
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                    // Without a secure lock, or if anything throws, the page is told false at once
                    // so its unlock flow does not hang.
                    if (webView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript(
                                "if(window.__vqOnNativeBiometricResult)window.__vqOnNativeBiometricResult(false);",
                                null
                        );
                    }
                }
            });
        }

        /**
         * Returns detectInstallerPackage's result, either "ru.vk.store" or "direct".
         */
        @JavascriptInterface
        public String getInstallerSource() {
            return detectInstallerPackage();
        }

        /**
         * Sends the user to update outside the app: store installs open the store URI, and others
         * open the APK URL in a browser.
         */
        @JavascriptInterface
        public void triggerAppUpdate(String apkUrl, String rustoreUri) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String source = detectInstallerPackage();
                    // The installer source is checked again here, even when the caller already
                    // checked it in startInAppApkUpdate.
                    if ("ru.vk.store".equals(source)) {
                        try {
                            String uri = rustoreUri != null && !rustoreUri.isEmpty()
                                    ? rustoreUri
                                    : "rustore://apps.rustore.ru/app/ru.brinevio.app";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } catch (Exception e) {
                            // If no app handles the store URI, the store's web page opens in a
                            // browser instead.
                            openUrlInSystemBrowser("https://www.rustore.ru/catalog/app/ru.brinevio.app");
                        }
                    } else {
                        // An empty APK URL falls back to the fixed download URL; the browser then
                        // downloads it.
                        String url = apkUrl != null && !apkUrl.isEmpty()
                                ? apkUrl
                                : "https://queueapp.example/download/queueapp.apk";
                        openUrlInSystemBrowser(url);
                    }
                }
            });
        }
    }
}
