/*
 * STAND-IN for the GarviVex API server (api.garvivex.com). It is not the real service: a small
 * HTTPS server on a free localhost port, run in-process by the tests and the start command, that
 * answers every call in the app's ServerApi (plus the selfie check-in call) from the seed data in
 * stubs/api/data.json, with the behaviour kept in ApiData. It serves TLS with the self-signed
 * certificate in stubs/api/localhost.p12 (CN=localhost) and refuses requests that are not signed
 * the way the app's Connection signs them.
 */
package standin.api;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiStandIn {
    /** Paths are relative to the project root, the working directory of tests and the start. */
    static final String KEYSTORE = "stubs/api/localhost.p12", KEYSTORE_PASSWORD = "standin";
    static final String PUBLIC_KEY = "YOUR_TKT_PUBLIC_KEY", PRIVATE_KEY = "YOUR_TKT_PRIVATE_KEY";

    private static ApiStandIn shared;

    private final HttpsServer server;
    private final ApiData data = new ApiData();
    private String failPath;
    private int failStatus;

    /** The one server of this JVM, started on first use (the app caches its base URL per JVM). */
    public static synchronized ApiStandIn shared() {
        if (shared == null) shared = new ApiStandIn();
        return shared;
    }

    private ApiStandIn() {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
                keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEYSTORE_PASSWORD.toCharArray());
            // The JDK's own TLS, even when a host (e.g. Robolectric with Conscrypt) adds a provider first.
            SSLContext tls = Security.getProvider("SunJSSE") != null
                    ? SSLContext.getInstance("TLS", "SunJSSE") : SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "api-stand-in");
                t.setDaemon(true);
                return t;
            }));
            startAsDaemon(server::start);
        } catch (Exception e) {
            throw new IllegalStateException("The API stand-in could not start", e);
        }
    }

    /** The server's dispatcher thread inherits daemon status, so the JVM may exit while it runs. */
    static void startAsDaemon(Runnable start) throws InterruptedException {
        Thread t = new Thread(start);
        t.setDaemon(true);
        t.start();
        t.join();
    }

    // #### -- Public API for tests and the start command -- ####

    public int port() { return server.getAddress().getPort(); }

    /** The value for the app's local_api_base preference, e.g. "localhost:43211". */
    public String address() { return "localhost:" + port(); }

    /** Reloads the seed data and forgets tokens, resets, posted selfies, injected failures and version changes. */
    public void reset() {
        synchronized (this) { failPath = null; }
        data.reset();
    }

    /** A copy of a ticket (check-in or buyer) as the API sends it, or null. */
    public JsonObject ticket(String id) { return data.ticket(id); }

    /** A copy of a user's record including its password, or null. */
    public JsonObject user(String email) { return data.user(email); }

    /** The id of the user the token is bound to; null when unknown or not bound. */
    public String tokenUser(String token) { return data.tokenUser(token); }

    /** A new token bound to that user, as an earlier sign-in would have left on the device. */
    public String signIn(String email) { return data.signIn(email); }

    /** The stored selfie JPEG of a ticket, or null. */
    public byte[] selfie(String ticketId) { return data.selfie(ticketId); }

    /** Versions below deprecatedBelow are deprecated, below unsupportedBelow refused (the app is "1.0"). */
    public void setVersionSupport(String deprecatedBelow, String unsupportedBelow) {
        data.setVersionSupport(deprecatedBelow, unsupportedBelow);
    }

    /**
     * The next request whose path contains pathPart answers this status once (503 maintenance,
     * 404, or any other status with a GarviVex error STAND_IN_FAILURE).
     */
    public synchronized void failNext(String pathPart, int status) {
        failPath = pathPart;
        failStatus = status;
    }

    /** Runs the stand-in alone: java ... standin.api.ApiStandIn (from the project root). */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("GarviVex API stand-in on https://" + shared().address() + "/");
        Thread.currentThread().join();
    }

    // #### -- HTTP -- ####

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=UTF-8";
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
            Headers h = ex.getRequestHeaders();
            byte[] body = ex.getRequestBody().readAllBytes();
            checkSignature(method, path, h);
            checkInjectedFailure(path);
            Object result = data.call(method, path, h.getFirst("X-Tkt-Token"), h.getFirst("User-Agent"),
                    new String(body, StandardCharsets.UTF_8));
            if (result instanceof byte[]) {
                out = (byte[]) result;
                type = "image/jpeg";
            } else {
                out = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiData.ApiError e) {
            status = e.status;
            out = e.toJson().toString().getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            status = 500;
            out = new ApiData.ApiError(500, "SERVER_ERROR", String.valueOf(e)).toJson().toString()
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized void checkInjectedFailure(String path) {
        if (failPath == null || !path.contains(failPath)) return;
        failPath = null;
        throw new ApiData.ApiError(failStatus, "STAND_IN_FAILURE", "The stand-in was told to fail this request.");
    }

    /**
     * Authorization must be "TKT-V1-SHA1 YOUR_TKT_PUBLIC_KEY:" + Base64(HmacSHA1(private key,
     * method \n path \n Content-Type \n Date \n X-Tkt-Token)), where path is the raw request path
     * URL-encoded once more with "%2F" turned back into "/" (absent headers count as "").
     */
    static void checkSignature(String method, String rawPath, Headers h) {
        String expected = "TKT-V1-SHA1 " + PUBLIC_KEY + ":" + sign(canonical(method, rawPath,
                h.getFirst("Content-Type"), h.getFirst("Date"), h.getFirst("X-Tkt-Token")));
        String given = h.getFirst("Authorization");
        if (given == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8))) {
            throw new ApiData.ApiError(401, "INVALID_SIGNATURE", "The request signature is not valid.");
        }
    }

    static String canonical(String method, String rawPath, String contentType, String date, String token) {
        String path = URLEncoder.encode(rawPath, StandardCharsets.UTF_8).replace("%2F", "/");
        return method + "\n" + path + "\n" + orEmpty(contentType) + "\n" + orEmpty(date) + "\n" + orEmpty(token);
    }

    static String sign(String canonical) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(PRIVATE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }
}
