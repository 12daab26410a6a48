package ru.brinevio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.brinevio.app.Harness.*;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.QueueServerStub;

/** Job 18: startInAppApkUpdate as the page calls it, against the server stub. */
@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    private final byte[] apk = "PK\u0003\u0004 stand-in update package".repeat(2000).getBytes();
    private QueueServerStub stub;
    private String apkUrl;

    @Before
    public void serveApk() throws Exception {
        Path site = Files.createTempDirectory("site");
        Files.write(site.resolve("queueapp.apk"), apk);
        stub = new QueueServerStub(0, site.toFile(), tls(site.resolve("stub.p12")));
        apkUrl = "https://www.queueapp.example:" + stub.port() + "/download/queueapp.apk";
    }

    /** The stub's TLS: a new self-signed key for the app's host and localhost, which this JVM's HTTPS trusts. */
    private static SSLContext tls(Path store) throws Exception {
        char[] pass = "stub-pass".toCharArray();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.toString(), "-storepass", "stub-pass",
                "-keyalg", "RSA", "-dname", "CN=queueapp.example", "-ext", "SAN=dns:www.queueapp.example,dns:localhost").start().waitFor();
        KeyStore keys = KeyStore.getInstance(store.toFile(), pass);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, pass);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private void assertInstallerOpened(MainActivity activity) throws Exception {
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content://ru.brinevio.app.updateprovider/update.apk", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, bytes(activity.getContentResolver().openInputStream(view.getData())));
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(view.getData()));
    }

    @Test
    public void downloadFollowsRedirectThenOpensInstaller() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge(activity).startInAppApkUpdate(apkUrl);
        List<String> sent = scripts(webView(activity), "'installing'");
        assertTrue(sent.toString(), sent.get(0).contains("__vqOnNativeUpdateStatus('downloading',1,"));
        assertTrue(sent.toString(), sent.get(sent.size() - 2).contains("__vqOnNativeUpdateStatus('ready',100,"));
        assertInstallerOpened(activity);
    }

    @Test
    public void unknownSourcesSettingsOpenFirstWhereInstallsAreNotAllowed() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        bridge(activity).startInAppApkUpdate(apkUrl);
        scripts(webView(activity), "'need_permission'");
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(210, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertInstallerOpened(activity);
    }

    @Test
    public void serverErrorAndForeignSourceOpenNoInstaller() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).clearNextStartedActivities();
        bridge(activity).startInAppApkUpdate(apkUrl.replace("queueapp.apk", "missing.apk"));
        List<String> sent = scripts(webView(activity), "'error'");
        assertTrue(sent.toString(), sent.get(sent.size() - 1).contains("('error',0,'Сервер ответил кодом 404')"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another host serves the package: the app's own download address is asked instead (none here).
        bridge(activity).startInAppApkUpdate(apkUrl.replace("www.queueapp.example", "localhost"));
        sent = scripts(webView(activity), "'error'");
        assertTrue(sent.toString(), sent.get(sent.size() - 1).contains("('error',0,'Ошибка загрузки: Connection refused"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
