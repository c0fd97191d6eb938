/*
 * A small working replacement of the app's backend (no public one exists), for running and testing the app here.
 * Plain Java; run it with `java stubs/backend/Backend.java [data folder]` (default stubs/backend).
 * It answers the app's POSTs from the data files of its folder and today's date:
 *   /servers  the server list and links of servers.json ({base} becomes this backend's own address)
 *   /free     device=ID: one new gift account per device while backend.properties' "gifts" are not all given
 *   /auth     username, password: OK / FirstUse / Expired / Invalid, from accounts.txt
 * and serves the .html notices beside them. accounts.txt (user password days firstUse device, "-" for none)
 * is written back when an account is first used or given.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Backend {
    private final Path dir;
    private final Properties settings = new Properties();
    private final List<String[]> accounts = new ArrayList<>();
    private final HttpServer server;

    public Backend(Path dir) throws IOException {
        this.dir = dir;
        try (InputStream in = Files.newInputStream(dir.resolve("backend.properties"))) {
            settings.load(in);
        }
        for (String line : Files.readAllLines(dir.resolve("accounts.txt"))) {
            if (!line.isBlank()) {
                accounts.add(line.trim().split("\\s+"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.getProperty("port"))), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new Backend(Paths.get(args.length > 0 ? args[0] : "stubs/backend"));
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.equals("/servers")) {
            body = Files.readString(dir.resolve("servers.json"))
                    .replace("{base}", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
        } else if (path.equals("/free")) {
            body = free(form.getOrDefault("device", ""));
        } else if (path.equals("/auth")) {
            body = auth(form.getOrDefault("username", ""), form.getOrDefault("password", ""));
        } else if (path.matches("/[\\w-]+\\.html") && Files.exists(dir.resolve(path.substring(1)))) {
            body = Files.readString(dir.resolve(path.substring(1)));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (path.endsWith(".html") ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String free(String device) throws IOException {
        int given = 0;
        for (String[] account : accounts) {
            if (!account[4].equals("-")) {
                given++;
                if (account[4].equals(device)) {
                    return "{\"user\":\"none\"}";
                }
            }
        }
        if (given >= Integer.parseInt(settings.getProperty("gifts"))) {
            return "{\"user\":\"none\"}";
        }
        String user = "free" + (accounts.size() + 1);
        StringBuilder password = new StringBuilder();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++) {
            password.append(random.nextInt(10));
        }
        accounts.add(new String[]{user, password.toString(), settings.getProperty("giftDays"), "-", device});
        save();
        return "{\"user\":\"" + user + "\",\"password\":\"" + password + "\"}";
    }

    private String auth(String user, String password) throws IOException {
        for (String[] account : accounts) {
            if (account[0].equals(user) && account[1].equals(password)) {
                LocalDate today = LocalDate.now();
                String status = "OK";
                if (account[3].equals("-")) {
                    account[3] = today.toString();
                    save();
                    status = "FirstUse";
                }
                LocalDate expireDate = LocalDate.parse(account[3]).plusDays(Long.parseLong(account[2]));
                long left = ChronoUnit.DAYS.between(today, expireDate);
                if (left <= 0) {
                    status = "Expired";
                }
                return "{\"status\":\"" + status + "\",\"expireAt\":" + left + ",\"firstLogin\":\"" + account[3]
                        + "\",\"expireDate\":\"" + expireDate + "\"}";
            }
        }
        return "{\"status\":\"Invalid\"}";
    }

    private void save() throws IOException {
        StringBuilder text = new StringBuilder();
        for (String[] account : accounts) {
            text.append(String.join(" ", account)).append('\n');
        }
        Files.writeString(dir.resolve("accounts.txt"), text);
    }
}
