// Stand-in for the maker's message server (its message file cannot be had here): a tiny HTTP
// server on 127.0.0.1 that answers every GET with the message file it is given, as JSON. Point the
// app at it with the Java system property strip.remoteMessage.url (unset, the app asks the code's
// own address).
package messageserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MessageServer {

    public static final String Path = "/codebook/messages/v1/latest.json";

    private final HttpServer server;
    private final File message;

    /** Port 0 takes any free port. */
    public MessageServer(int port, File message) throws IOException {
        this.message = message;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(this.message.toPath());
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public MessageServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The message file's address, for strip.remoteMessage.url. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + Path;
    }

    /** Serves the file (args: port, message file) until the process ends. */
    public static void main(String[] args) throws Exception {
        MessageServer server = new MessageServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("Serving " + args[1] + " at " + server.getUrl());
    }
}
