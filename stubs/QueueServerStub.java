/*
 * Stand-in for the app's servers, which are not here: the web app's host (queueapp.example: pages,
 * scripts, styles, the APK download) and the notification host (notify-host.example: offline sync
 * and notification polling), plus the operator's call of a queue's next ticket. It keeps its tickets
 * in memory, on the JDK's HTTP server (HTTPS when it is given a TLS context), bound to the loopback
 * address.
 *
 * Standalone: java -cp <android-all jar, for org.json> stubs/QueueServerStub.java PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers HTTP, or HTTPS when given a TLS context, on the loopback address, routing every request
 * through one handler by path. Offline-sync posts record each action in syncedActions, and each
 * action whose url matches a queue's join path gets a new waiting ticket, numbered within its
 * queue. Tickets live in one insertion-ordered map shared by three routes: join creates them,
 * call-next marks a queue's called tickets served and calls its first waiting one, and polling
 * reports waiting or called tickets, with a notification for each called one. Paths under
 * /download/ redirect to the same path without that prefix, other paths serve files from the
 * folder, and any exception answers 500 with its text.
 */
public class QueueServerStub {
    private static final Pattern JOIN = Pattern.compile("/api/queues/([^/]+)/join");
    private static final Pattern CALL_NEXT = Pattern.compile("/api/queues/([^/]+)/call-next");

    private final HttpServer server;
    private final File folder;
    private final Map<String, JSONObject> tickets = new LinkedHashMap<>();
    /** Every action that offline-sync received, in order. */
    public final List<JSONObject> syncedActions = new ArrayList<>();

    public QueueServerStub(int port, File folder) throws IOException {
        this(port, folder, null);
    }

    public QueueServerStub(int port, File folder, SSLContext tls) throws IOException {
        this.folder = folder;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        server = tls == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
        if (tls != null) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher callNext = CALL_NEXT.matcher(path);
            if ("POST".equals(ex.getRequestMethod()) && "/api/mobile/offline-sync".equals(path)) {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONArray actions = req.optJSONArray("actions");
                JSONArray results = new JSONArray();
                for (int i = 0; actions != null && i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    syncedActions.add(action);
                    Matcher join = JOIN.matcher(action.optString("url"));
                    JSONObject result = new JSONObject().put("ok", true);
                    if (join.matches()) result.put("authoritativeTicket", newTicket(join.group(1), req.optString("clientId")));
                    results.put(result);
                }
                send(ex, 200, new JSONObject().put("success", true).put("results", results).toString());
            } else if ("/api/mobile/poll-notifications".equals(path)) {
                send(ex, 200, poll(query(ex, "tickets")).toString());
            } else if ("POST".equals(ex.getRequestMethod()) && callNext.matches()) {
                JSONObject called = callNext(callNext.group(1));
                send(ex, called == null ? 404 : 200, called == null ? "{}" : called.toString());
            } else if (path.startsWith("/download/")) {
                ex.getResponseHeaders().set("Location", path.substring("/download".length()));
                send(ex, 302, "");
            } else {
                File file = new File(folder, path);
                if (path.contains("..") || !file.isFile()) send(ex, 404, "");
                else send(ex, 200, Files.readAllBytes(file.toPath()));
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private JSONObject newTicket(String queueId, String clientId) throws Exception {
        JSONObject ticket = new JSONObject()
                .put("id", "tk" + (100001 + tickets.size()))
                .put("queueId", queueId)
                .put("clientId", clientId)
                .put("number", 1 + tickets.values().stream().filter(t -> queueId.equals(t.optString("queueId"))).count())
                .put("status", "waiting");
        tickets.put(ticket.getString("id"), ticket);
        return ticket;
    }

    /** The operator's call: the queue's called ticket is served, and its first waiting one is called. */
    private JSONObject callNext(String queueId) throws Exception {
        JSONObject next = null;
        for (JSONObject t : tickets.values()) {
            if (!queueId.equals(t.optString("queueId"))) continue;
            if ("called".equals(t.optString("status"))) t.put("status", "served");
            else if (next == null && "waiting".equals(t.optString("status"))) next = t;
        }
        return next == null ? null : next.put("status", "called");
    }

    private JSONObject poll(String ticketsCsv) throws Exception {
        JSONObject resp = new JSONObject().put("hasActiveTicket", false);
        JSONArray notifications = new JSONArray();
        for (String id : ticketsCsv.split(",")) {
            JSONObject t = tickets.get(id.trim());
            if (t == null) continue;
            String status = t.getString("status");
            String label = "Талон №" + t.getInt("number") + " в очереди " + t.getString("queueId");
            if ("waiting".equals(status)) {
                resp.put("hasActiveTicket", true).put("activeTicketLabel", label + ": ожидание");
            } else if ("called".equals(status)) {
                resp.put("hasActiveTicket", true).put("activeTicketLabel", label + ": вызван");
                notifications.put(new JSONObject()
                        .put("id", "call_" + t.getString("id"))
                        .put("title", "Ваш талон №" + t.getInt("number") + " вызван")
                        .put("body", "Подойдите к окну: очередь " + t.getString("queueId"))
                        .put("url", "https://queueapp.example/q/" + t.getString("queueId")));
            }
        }
        return resp.put("notifications", notifications);
    }

    private static String query(HttpExchange ex, String name) {
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        QueueServerStub stub = new QueueServerStub(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Queue server stub on http://localhost:" + stub.port() + "/ serving " + args[1]);
    }
}
