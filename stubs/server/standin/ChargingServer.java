/*
 * Stand-in for what the charging app (com.calnolor.wl.chargingpile) talks to, so that it runs on one
 * machine: the app's charging back-end (all data in memory, seeded from stubs/server/seed.txt or the
 * file named by system property "seed"), the SMS gateway (codes are printed as "SMS <mobile> <code>")
 * and the pile hardware (orders start, meter energy and stop by themselves). Alipay and WeChat Pay
 * never confirm: payments and recharges through them only return pay_data and stay pending.
 * Serves GET/POST /app?method=<name>&... (shared/API.md) and GET /img/<avatar file>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public final class ChargingServer {
    private static final int DEFAULT_PORT = 8088;
    private static final int AVATAR_SIZE = 96;

    private final HttpServer http;
    private final Store store;
    private final Api api;

    private ChargingServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.api = new Api(store);
    }

    public static ChargingServer start(int port) throws IOException {
        Store store = Store.load(Path.of(System.getProperty("seed", "stubs/server/seed.txt")));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ChargingServer server = new ChargingServer(http, store);
        http.createContext("/app", server::handleApp);
        http.createContext("/img/", server::handleImage);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Charging stand-in server listening on http://127.0.0.1:" + port + "/app");
    }

    private void handleApp(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!exchange.getRequestURI().getPath().equals("/app")) {
                notFound(exchange);
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            if (exchange.getRequestMethod().equals("POST")) {
                parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            Map<String, Object> reply;
            int status = 200;
            try {
                reply = api.call(params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Json.obj("appcode", "0", "appmsg", "服务器错误");
                status = 500;
            }
            send(exchange, status, "application/json; charset=utf-8",
                    Json.write(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().substring("/img/".length());
            boolean known;
            synchronized (api) {
                known = !name.isEmpty() && store.users.values().stream().anyMatch(u -> name.equals(u.img));
            }
            if (known) {
                send(exchange, 200, "image/png", avatar(name));
            } else {
                notFound(exchange);
            }
        }
    }

    private static byte[] avatar(String name) throws IOException {
        Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.85f);
        BufferedImage image = new BufferedImage(AVATAR_SIZE, AVATAR_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, AVATAR_SIZE, AVATAR_SIZE);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
