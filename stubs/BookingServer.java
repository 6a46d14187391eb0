/*
 * Stand-in for the MelteVel booking server (the shop's Raspberry Pi / public server), which is an
 * outside program and not part of this project. It serves only what the app calls, on 127.0.0.1:
 * /api/health, /api/network, /api/app-version, the APK download and a plain page at /.
 * Settings come from a properties file (default stubs/booking-server.properties).
 *
 * Start: java stubs/BookingServer.java [settings.properties]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class BookingServer {
    public static final String APK_PATH = "/download/MelteVel-BarberSalon.apk";

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/booking-server.properties")) {
            settings.load(in);
        }
        HttpServer server = start(settings);
        System.out.println("MelteVel booking-server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server; port 0 takes a free port. */
    public static HttpServer start(Properties settings) throws IOException {
        int port = Integer.parseInt(settings.getProperty("port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path apk = Path.of(settings.getProperty("apk_file", "stubs/MelteVel-BarberSalon.apk"));
            switch (path) {
                case "/api/health":
                    send(exchange, 200, "application/json", "{\"ok\": true}");
                    break;
                case "/api/network":
                    send(exchange, 200, "application/json",
                        "{\"public_url\": " + quote(settings.getProperty("public_url", "")) + "}");
                    break;
                case "/api/app-version":
                    send(exchange, 200, "application/json", "{\"version_code\": "
                        + Long.parseLong(settings.getProperty("version_code", "1"))
                        + ", \"version_name\": " + quote(settings.getProperty("version_name", "2.0"))
                        + ", \"notes\": " + quote(settings.getProperty("notes", ""))
                        + ", \"apk_available\": " + Files.isRegularFile(apk)
                        + ", \"apk_url\": " + quote(APK_PATH) + "}");
                    break;
                case APK_PATH:
                    if (Files.isRegularFile(apk)) {
                        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
                    } else {
                        send(exchange, 404, "text/plain", "No APK");
                    }
                    break;
                case "/":
                    send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><title>MelteVel Booking</title>"
                        + "</head><body><h1>MelteVel Barber &amp; Salon</h1><p>Book a slot.</p></body></html>");
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found");
            }
        });
        server.start();
        return server;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
