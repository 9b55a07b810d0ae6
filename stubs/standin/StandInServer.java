/*
 * Stand-in for the e-book app's backend (the AppApi calls of connection.Services) and for the
 * Amazon S3 bucket the books are downloaded from, for runs and tests on this machine.
 * It is NOT the real service: it keeps its own small state (users, tokens, books, coupons,
 * parent accounts) loaded from the classpath resource standin/seed.json, makes each book's
 * password-protected zip (zip4j) and a plain cover PNG at start, and answers on 127.0.0.1 only.
 *
 *   POST /api/AppApi/<Name>  JSON in, HTTP 200 + {"statusCode", "message", "data"} out
 *   GET /<bucket>/<key>      path-style S3 GET of a book zip, for access keys issued by DownloadBook
 *                            (the SigV4 signature itself is not checked, only the access key)
 *   GET /covers/<id>.png     the placeholder cover of a book
 *   GET /store               the page BookStoreURL links to
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

    private static String baseUrl;
    private static volatile AppApi api;
    private static volatile boolean reachable = true;

    private StandInServer() {
    }

    /**
     * Starts the stand-in once per class loader on 127.0.0.1 with a free port, sets the system
     * properties edubook.api.url and edubook.s3.endpoint, and returns the base URL
     * (http://127.0.0.1:PORT). Later calls return the same URL.
     */
    public static synchronized String start() {
        if (baseUrl != null) {
            return baseUrl;
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true"); // the covers are drawn off-screen
        }
        try {
            final HttpServer s = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            String url = "http://127.0.0.1:" + s.getAddress().getPort();
            AppApi a = new AppApi(url);
            a.load(readSeed());
            api = a;
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "standin-http");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread takes its daemon flag from the thread that starts it, so start
            // it from a daemon thread: the server never keeps a JVM alive.
            Thread starter = new Thread(s::start, "standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            baseUrl = url;
            System.setProperty("edubook.api.url", url + "/api/");
            System.setProperty("edubook.s3.endpoint", url);
            return url;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    /** Reloads the seed data in place (users, tokens, coupons, libraries, zips); same port. */
    public static synchronized void reset() {
        reachable = true;
        if (api == null) {
            start();
        } else {
            api.load(readSeed());
        }
    }

    /** Unreachable, the server drops every connection unanswered, as a host that is down would. */
    public static void setReachable(boolean isReachable) {
        reachable = isReachable;
    }

    private static JsonObject readSeed() {
        ClassLoader cl = StandInServer.class.getClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream("standin/seed.json");
        if (in == null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream("standin/seed.json");
        }
        if (in == null) {
            throw new IllegalStateException("classpath resource standin/seed.json not found");
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("standin/seed.json unreadable", e);
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        if (!reachable) {
            x.close();
            return;
        }
        try {
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            byte[] body = readAll(x.getRequestBody());
            if (path.startsWith("/api/")) {
                JsonObject reply;
                if (!path.startsWith("/api/AppApi/") || !"POST".equals(method)) {
                    reply = AppApi.envelope(400, "Unknown call: " + method + " " + path, null);
                } else {
                    JsonObject request = null;
                    try {
                        request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    } catch (RuntimeException badJson) {
                        // answered below as a missing-field request
                    }
                    reply = request == null ? AppApi.envelope(400, "The body must be a JSON object", null)
                            : api.call(path.substring("/api/AppApi/".length()), request);
                }
                send(x, 200, "application/json; charset=utf-8", AppApi.GSON.toJson(reply));
            } else if (path.startsWith("/covers/") && path.endsWith(".png")) {
                byte[] png = api.cover(path.substring(8, path.length() - 4));
                if (png == null) {
                    send(x, 404, "text/plain", "no such cover");
                } else {
                    send(x, 200, "image/png", png);
                }
            } else if (path.equals("/store") || path.equals("/store/")) {
                send(x, 200, "text/html; charset=utf-8", api.storePage());
            } else {
                s3(x, path, method);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (x.getRequestURI().getPath().startsWith("/api/")) {
                send(x, 200, "application/json; charset=utf-8", AppApi.GSON.toJson(AppApi.envelope(500, e.toString(), null)));
            } else {
                send(x, 500, "text/plain", "stand-in error: " + e);
            }
        }
    }

    /** Path-style S3: GET /bucket/key, signed with an access key DownloadBook issued. */
    private static void s3(HttpExchange x, String path, String method) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // A request without an Authorization header reaches s3Object with a null access key, and a
        // wrong signature is not refused here, unlike Amazon S3, which answers 403
        // SignatureDoesNotMatch.
        Matcher m = CREDENTIAL.matcher(auth == null ? "" : auth);
        String accessKey = m.find() ? m.group(1) : null;
        // Only GET is served: a HEAD of an object gets 405 MethodNotAllowed in this stub, while
        // Amazon S3 answers HEAD with the object's headers and no body.
        AppApi.S3Reply r = !"GET".equals(method)
                ? new AppApi.S3Reply(405, "MethodNotAllowed", "Only GET is served here", null)
                : api.s3Object(accessKey, path);
        x.getResponseHeaders().set("x-amz-request-id", Long.toHexString(System.nanoTime()));
        if (r.book == null) {
            send(x, r.status, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + r.code
                    + "</Code><Message>" + r.message + "</Message><Resource>" + path + "</Resource></Error>");
        } else {
            // A Range header is ignored: the whole object, 200, and its real MD5 as the ETag.
            x.getResponseHeaders().set("ETag", "\"" + r.book.md5 + "\"");
            send(x, 200, "application/zip", r.book.zip);
        }
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        send(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
