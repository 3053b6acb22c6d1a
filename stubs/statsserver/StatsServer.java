// Stand-in for the anonymous usage statistics server (the maker's, which cannot be had here): a small replacement written from what StatisticsReportingService sends, keeping the events in memory, on 127.0.0.1 only.
package statsserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * The statistics endpoint as the app's StatisticsReportingService uses it: an HTTPS POST to /data
 * with HTTP Basic credentials and a JSON array of events, each with uid (a SHA-1 hex), database_id,
 * occurred_at, product, event_type, publisher and payload (a JSON object written as a string).
 * Every event received is kept, in order, until the server stops.
 *
 * It serves TLS 1.2 with the RSA key pair shipped below (a self-signed certificate for the IP
 * address 127.0.0.1); the app pins that key: its string stats_public_key is the key's modulus in
 * hex, which PinnedPublicKeyManager compares.
 *
 * Start it with {@code main} (the port as the only argument, 0 for any free one), or from a test
 * with {@code new StatsServer(port).start()}, and point the app at {@link #getAddress()} through
 * the system property strip.statistics.url. Its TLS is the JDK's, which fails to start once the
 * Conscrypt provider Robolectric installs comes first: a test that starts it runs with
 * {@code @ConscryptMode(ConscryptMode.Mode.OFF)}.
 */
public class StatsServer {
    /** PKCS#12 key store (password "statsserver"): the RSA 2048 key pair and its certificate. */
    private static final String KeyStoreBase64 =
            "MIIKEgIBAzCCCbwGCSqGSIb3DQEHAaCCCa0EggmpMIIJpTCCBawGCSqGSIb3DQEHAaCCBZ0EggWZMIIFlTCCBZEGCyqGSIb3DQEM"
            + "CgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFInDuNnt1m0A6mqyoUKjlMLZKqXbAgInEAIBIDAMBggq"
            + "hkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQP6N1NfGq1r5P+6g5WzoO+wSCBNC8x4QllgHvZhcBV3LQ7fqV8uKYkwfhvbznJIyw6Du1"
            + "D9fHo77seF72vQgv+snkxFMT6a2MzKXY5i61XV4nXYr8/YSuzUKnayWrz1JBaQz4+3BUO5QmwvHvUA/jSm35R7KAqJ7akM/YIXLJ"
            + "HYv0icGq3NtLTr73H6zgPNo/S5b74ywF98lr+VxPhXRj7utHEdGCJG7OicchUVFlSqZkvw4pFoJuzXe/qE1X6XGo+2xKzalSPFLk"
            + "obdNcrsssME8lIFntAeCsu11LyITphK7PAt4z4iyDiLWxASbIBwVOZD2m8PDmRCT5SCw6pBwga1azAyTrypdu+fszSt3wwDZG5nF"
            + "jaTwDxWiGw0gUb+LEbuyYkVf+m7SP8KDPWOhUEqVuUa77qOcfYL+L+8yRZYLEn2ZA6iMh6rnpom5XyMPjQx3WCW2/lCo9urZrSwB"
            + "EJu6zprM0v4fWNcjvXhld8c7CWeQJ9su6fosLtLvTZkU9KJWooilJQPlLZ2kFHobEhd3FFkVnwqihrCnoBnS0cAdLSC+QQu3Z0M+"
            + "of+46kuH++lkMF9D8e6uLAyn5beuI1Tv7WJQQRLYIcVGQPj6ACJBxzx7gFzf5i4EJJ/UJynd1HoLksn28a5vwmfgiFH9iBxUKj2P"
            + "+34WFgYTrEB9frIhF+uooA0TfeeWRVQh18nMeCEkjDUQBaCiXg5cFhOOAOOrR3yVJrW3cr48ISuHREnnV4Bqtmd8mrjA4rQ3HoJZ"
            + "8Q8ZKFLho80HpD9dc1UeYeEQARFAS22PFwRHUR2+C8aqljhqTJ/ezK+daJ/0GoAQ25rW2QK/hIzVR6EBSERfHjPr8lUD89jmllLI"
            + "gaSzE13EYL/ebaTjvyA5gqEM0SyeCEbDvuPUU5DYxxOJqbys02F/mmFy+8oaveq9PmKX52e5eM4CZO5VF9A9dpTDrMT4kUN0uIK7"
            + "5jTunQ7E+mz6/0P5w+sgUBwHTlNFWQ5/e/cKOjpCaaaSyXsh+N9rkBCcYA36Wn0wWIoe6qddlUVdyIiOnWq5JUs8EbJT3lkl9Mfx"
            + "dzjcPXP2twQLBFyvBzZfdBumurS9W0L97p/duB4f/MygfL102e0XhE7q7dKJqOBHGK5xDzyD2Fxjt/LlcL1nTDerAq0PM0l8P5Oh"
            + "6DR8tL5oP2asJYS2FSrNtte6/NBovCwN2T9XZjI9csiEp3ASoOl8ZlBPmau+4lKJUtUPYA0L6i3k7bJlmaUJKSvnwG96F6Yh4611"
            + "1GLyLEvCVmCqERBnrfcMJR06t9P8Z0mdcm41R25NQrhqSZhgX4fJJJk12xB07U1paHmiaXsjZlNDteT8lCTBkcJl/514KSjPR5z2"
            + "Qcmd4FJ9UMuRHnRrhOVMi8GvJnz7gYho8cJvhePiXUQ3MIDIfQ5wEnY1eLZJiDgaG4Xafq93C0lG2xCivb2UM7i15t3OKIe4Cjzj"
            + "YBxDHdHYX1jjj9CTT/EivDDk9VgwpaOQVVY4IBFUbMUZwe7rgFp70lnJphv/xKdHThwW+ITAEtPwz1jd6pqsaRA/9H/QyLfcx9ZF"
            + "2b09ArVBEalpKROPPto8u1PiBse/kPdPaR1G2uyaqgSEUWZ8+m0YUvbL8VjSt2iPXAiOMXOy5Vvfu7WIuqylZhOEYhTBxLXccbSl"
            + "9DE+MBkGCSqGSIb3DQEJFDEMHgoAcwB0AGEAdABzMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc1MDUyMjk0NTEwggPxBgkqhkiG"
            + "9w0BBwagggPiMIID3gIBADCCA9cGCSqGSIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUQ4oEahow5Q7OifmB"
            + "el2XrkeFpUECAicQAgEgMAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBCuu1kaWfzt26OhGWu3SQqhgIIDYIM5uFxxcMAtSMcF"
            + "bQpLNPp1QQoVPzhwrQ/ALVdnm0ocPGxtIOqvDPvwNcgdfN1/Yi3sLQW0g851+otponARbqqjh6ts0na63+GpYW9JwJByY5B6b5vO"
            + "TF/umPsfYxmnROpFKSNpZnDHBujCzCjuPlAuJ2TOvm1wp4zr/MlZIhwFn/73dBCbJHerE16v+w5ntik8qy7YELWQJeRZpZbYIFsU"
            + "y/0vHfKvxSL3ark27jHCSQFdbuxMlaW47ISdMja2zGc/DCIYMLBJ9+1XNt/5BWIdlS35CoS7RwFGl3XNPcDJWNszlZ77KTLWWuCp"
            + "v+czTgb4u0iljTTxhFw4MZPaaVLpZxBaSj0iYmbmCL+vfdcmfmlaOveaW/ozcSAN1ZGn0XOks2lG3786Nv9uvqOvZeZqCBH99pSZ"
            + "Ccz+wRWHZTnGvATO1CDY+TPeqcOBuqm54P5ZYBt52+HhN+X3Aebbtlar9zbH7PrMog1OpHjv7TCZs/b90QSb0AGzwA0urFmyvpvW"
            + "poU4D0Vlumv516nH13FKPb7wyUFex4V+oBGzM6n3DTHv2/STBxy8aNISIT1IL+HK2TFtNSiEN4ykFU8lzxAe1IVhsEk4U3p2VeG3"
            + "+tpB9nU7HO2Mb8owfPNWusClljh51VuNV30lVpc3Udmt7h8ctxJQmMO9OQtU3vxLuEdTvDxeFac8oeGFeH9s60DCrsN5Di+0Peox"
            + "HD7RN3WCRBjOnlV6BAahPF3M6e3TaxD3nIQUGUs0C1Suv1zQXRDVk3E6clr1G1xOr8WQ7t7IqBySEckDoCGPJYwuRs3CZrlRbt5t"
            + "OOEFt+SoYCVEkWdV5RzyAMcAdijUIpPdVlfDJZfJflPDvqni6VriFwZx0Su/h00GXJHKoAOc7WWKUOaom1JxKmNIsaj0rScizU10"
            + "JxspK8QjZEW+10yJWcDAajCdj4QJ/gMekmn9oZp67SHBVKtve8P5czDt+K4FvczUDd2ZR6zk/UK17iF5/0x7daxfXzJc0QABR0DB"
            + "hHI9UBTas8UUuGpD3pYvA9fJW8o8BLgsac7ehHh+w7mtNGnbyx+34tTkDqAyOegR0T88G3UzI4wWXzXXcDZI7GLoCnO+Vabry5IB"
            + "Krn/tnR5P9WawV9gSEmNPoaSbjIRNshcx+tmHjBNMDEwDQYJYIZIAWUDBAIBBQAEIFDadYAjVBxkDlZddIJYw2cNTG7JloDjsB67"
            + "NNqwXdNlBBR2vlNL88timK48b2cYA6YJqI0rFwICJxA=";
    private static final char[] KeyStorePassword = "statsserver".toCharArray();

    private final HttpsServer https;
    private final ExecutorService executor;
    private final List<JsonObject> events = new ArrayList<>();

    /** A server on 127.0.0.1 and the given port (0 for any free one). */
    public StatsServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(KeyStoreBase64)), KeyStorePassword);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, KeyStorePassword);
        SSLContext tls = SSLContext.getInstance("TLSv1.2", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters parameters) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                // The pinning trust manager accepts only an RSA key exchange it is told of.
                ssl.setProtocols(new String[] { "TLSv1.2" });
                parameters.setSSLParameters(ssl);
            }
        });
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stats-server");
            thread.setDaemon(true);
            return thread;
        });
        https.setExecutor(executor);
        https.createContext("/data", this::handle);
    }

    public StatsServer start() {
        https.start();
        return this;
    }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return https.getAddress().getPort();
    }

    /** The events address, e.g. https://127.0.0.1:8444/data: the value for strip.statistics.url. */
    public String getAddress() {
        return "https://127.0.0.1:" + getPort() + "/data";
    }

    /** The events received so far, in order. */
    public synchronized List<JsonObject> getEvents() {
        return new ArrayList<>(events);
    }

    /** The "action" of each event received so far, in order. */
    public synchronized List<String> getActions() {
        List<String> actions = new ArrayList<>();
        for (JsonObject event : events) {
            JsonElement action = JsonParser.parseString(event.get("payload").getAsString()).getAsJsonObject().get("action");
            actions.add(action == null ? null : action.getAsString());
        }
        return actions;
    }

    /** Waits up to the given time for an event with the action; true once one has come. */
    public synchronized boolean awaitAction(String action, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!getActions().contains(action)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "method not allowed");
            } else if (authorization == null || !authorization.startsWith("Basic ")) {
                respond(exchange, 401, "unauthorized");
            } else {
                JsonArray received;
                try {
                    received = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonArray();
                    for (JsonElement event : received) {
                        JsonParser.parseString(event.getAsJsonObject().get("payload").getAsString());
                    }
                } catch (RuntimeException e) {
                    respond(exchange, 400, "bad request");
                    return;
                }
                synchronized (this) {
                    for (JsonElement event : received) {
                        events.add(event.getAsJsonObject());
                    }
                    notifyAll();
                }
                respond(exchange, 201, "created");
            }
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        StatsServer server = new StatsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("Statistics server listening on " + server.getAddress());
        System.out.println("Point the app at it with -Dstrip.statistics.url=" + server.getAddress());
        new CountDownLatch(1).await();
    }
}
