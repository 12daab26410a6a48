/*
 * Checks what the WebView client answers for requests to the app's own hosts, both online and
 * after goOffline. It covers QR images drawn on the device and decoded back with ZXing, JSON built
 * from stored state, cached API bodies and a socket.io shim. It also checks pages served live from
 * a QueueServerStub or from the bundled assets. A null answer means the client let the request go
 * to the network.
 */
package ru.brinevio.app;

import static org.junit.Assert.*;
import static ru.brinevio.app.Harness.*;

import android.webkit.WebResourceResponse;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.QueueServerStub;

/** Jobs 3 to 7: what the WebView's client answers for the own domain, live and offline. */
@RunWith(RobolectricTestRunner.class)
public class LocalFirstTest {
    /**
     * Only one test starts a stub; elsewhere this stays null.
     */
    private QueueServerStub stub;

    @After
    public void stopStub() {
        // Most tests never start a stub and one stops its own, hence the null check.
        if (stub != null) stub.stop();
    }

    /**
     * Reads the PNG with ImageIO, passes its ARGB pixels to ZXing and returns the decoded text, so
     * assertions compare what a scanner reads rather than image bytes.
     */
    static String decodeQr(WebResourceResponse response) throws Exception {
        assertEquals("image/png", response.getMimeType());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes(response.getData())));
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void offlineQrEncodesText() throws Exception {
        MainActivity activity = launch();
        // The text parameter arrives URL-encoded and must be decoded before it is drawn.
        assertEquals("https://queueapp.example/q/e1",
                decodeQr(fetch(activity, "https://queueapp.example/api/offline-qr?text=https%3A%2F%2Fqueueapp.example%2Fq%2Fe1")));
    }

    @Test
    public void qrCutsAt32BytesAndFallsBackOnEmptyText() throws Exception {
        MainActivity activity = launch();
        // 36 ASCII characters go in and the first 32 come out, so wxyz is lost.
        assertEquals("0123456789abcdefghijklmnopqrstuv", decodeQr(fetch(activity, "https://queueapp.example/api/offline-qr?text=0123456789abcdefghijklmnopqrstuvwxyz")));
        // A single space counts as empty and yields KARM-LOCAL. The other own host with no text
        // parameter yields BRINEVIO.
        assertEquals("KARM-LOCAL", decodeQr(fetch(activity, "https://queueapp.example/api/offline-qr?text=%20")));
        assertEquals("BRINEVIO", decodeQr(fetch(activity, "https://queueapp-idn.example/api/offline-qr")));
    }

    @Test
    public void offlineLoyaltyQrShowsStoredCode() throws Exception {
        MainActivity activity = launch();
        bridge(activity).syncLoyaltyProfile("c1", "10", "2", "KARM-7741");
        // While online the karma QR is left to the network; only offline is the stored code drawn.
        assertNull(fetch(activity, "https://queueapp.example/api/karma/c1/qr"));
        goOffline();
        assertEquals("KARM-7741", decodeQr(fetch(activity, "https://queueapp.example/api/karma/c1/qr")));
    }

    @Test
    public void offlinePeerInviteAnswersJson() throws Exception {
        MainActivity activity = launch();
        goOffline();
        // The offline invite is JSON whose qrDataUrl is a path on the own host, and the same
        // client must then answer that path with a QR of the invite URL.
        JSONObject invite = new JSONObject(text(fetch(activity, "https://queueapp.example/api/queues/q7/peer-invite-qr")));
        assertEquals("https://queueapp.example/q/q7", invite.getString("inviteUrl"));
        assertEquals("https://queueapp.example/q/q7",
                decodeQr(fetch(activity, "https://queueapp.example" + invite.getString("qrDataUrl"))));
    }

    @Test
    public void pagesComeLiveElseFromAssetsAndImagesFromAssets() throws Exception {
        Path site = Files.createTempDirectory("site");
        Files.createDirectories(site.resolve("js"));
        Files.createDirectories(site.resolve("img"));
        // The stub holds a distinct live page, a short i18n script and a fake logo, so each answer
        // shows whether it came from the server or from the assets.
        String livePage = "<!doctype html><html><body><h1>Live queue page from the server</h1></body></html>";
        Files.writeString(site.resolve("app.html"), livePage);
        Files.writeString(site.resolve("js/i18n.js"), "var short=1;");
        Files.writeString(site.resolve("img/logo.jpg"), "not the bundled image");
        stub = new QueueServerStub(0, site.toFile());
        String base = "http://queueapp.example:" + stub.port();
        MainActivity activity = launch();
        String bundledPage = new String(bytes(activity.getAssets().open("www/app.html")), "UTF-8");

        WebResourceResponse live = fetch(activity, base + "/app.html");
        assertEquals("text/html", live.getMimeType());
        assertEquals(livePage, text(live));
        assertTrue(text(fetch(activity, base + "/js/i18n.js")).startsWith("/* Placeholder"));
        WebResourceResponse image = fetch(activity, base + "/img/logo.jpg");
        assertEquals("image/jpeg", image.getMimeType());
        // The image bytes equal the bundled asset, not the stub's file.
        assertArrayEquals(bytes(activity.getAssets().open("www/img/logo.jpg")), bytes(image.getData()));
        assertNull(fetch(activity, base + "/api/queues"));

        stub.stop();
        stub = null;
        // Once the stub is stopped but the device is still online, /app falls back to the bundled
        // app.html. After goOffline, the bare root of the default host does too.
        assertEquals(bundledPage, text(fetch(activity, base + "/app")));
        goOffline();
        assertEquals(bundledPage, text(fetch(activity, "https://queueapp.example/")));
    }

    @Test
    public void offlineSocketIoAndApiCache() throws Exception {
        MainActivity activity = launch();
        MainActivity.AndroidAppBridge bridge = bridge(activity);
        bridge.saveApiCache("/api/queues", "[{\"id\":\"all\"}]");
        bridge.saveApiCache("/api/queues?mine=1", "[{\"id\":\"mine\"}]");
        // Online, even a path with a cached body is left to the network.
        assertNull(fetch(activity, "https://queueapp.example/api/queues?mine=1"));
        goOffline();
        assertTrue(text(fetch(activity, "https://queueapp.example/socket.io/socket.io.js")).startsWith("window.io=window.io||"));
        assertEquals("0", text(fetch(activity, "https://queueapp.example/socket.io/?EIO=4&transport=polling")));
        // An exact path-and-query match wins, as for mine=1. Other queries fall back to the body
        // saved for the bare path, and a path never cached answers an empty array.
        assertEquals("[{\"id\":\"mine\"}]", text(fetch(activity, "https://queueapp.example/api/queues?mine=1")));
        assertEquals("[{\"id\":\"all\"}]", text(fetch(activity, "https://queueapp.example/api/queues?t=1712345")));
        assertEquals("[{\"id\":\"all\"}]", text(fetch(activity, "https://queueapp.example/api/queues?page=2")));
        assertEquals("[]", text(fetch(activity, "https://queueapp.example/api/tickets")));
        // With no loyalty profile stored, the karma JSON carries the fallback code KARM-LOCAL.
        assertEquals("KARM-LOCAL", new JSONObject(text(fetch(activity, "https://queueapp.example/api/karma/c1"))).getString("loyaltyCode"));
    }
}
