/*
 * Stand-in for the badge server, which can't be had here: a small HTTP server on this machine
 * (the app's string resource server_url points at it) answering the app's two plain GET requests
 * from a data file of cards, cards.txt beside this file:
 *   token?token=T&device=D  first line 0, then the card's client.txt entry (four Base64 fields:
 *                           site id, device, expiry date, uid); or 1 unknown token, 2 token
 *                           already used, 3 token expired
 *   card?uid=U              two lines: designation and pictogram (Base64 PNG, icon name, or 0)
 * It remembers the used tokens while it runs. By hand: java stubs/BadgeServer.java [data] [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BadgeServer {

    private static final int TOKEN = 0, SITE = 1, UID = 2, DESIGNATION = 3, PICTOGRAM = 4, EXPIRY = 5;

    private final List<String[]> cards = new ArrayList<>();
    private final Set<String> usedTokens = new HashSet<>();

    public static void main(String[] args) throws IOException {
        start(Path.of(args.length > 0 ? args[0] : "stubs/cards.txt"), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
    }

    public static HttpServer start(Path data, int port) throws IOException {
        BadgeServer badges = new BadgeServer();
        for (String line : Files.readAllLines(data)) {
            if (!line.isBlank() && !line.startsWith("#")) badges.cards.add(line.split(";", -1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/token", badges::token);
        server.createContext("/card", badges::card);
        server.start();
        return server;
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String[] card = find(TOKEN, query.get("token"));
        if (card == null) {
            answer(exchange, 200, "1");
        } else if (usedTokens.contains(card[TOKEN])) {
            answer(exchange, 200, "2");
        } else if (LocalDate.now().isAfter(LocalDate.parse(card[EXPIRY]))) {
            answer(exchange, 200, "3");
        } else {
            usedTokens.add(card[TOKEN]);
            answer(exchange, 200, "0\n" + encode(card[SITE]) + ";" + encode(query.getOrDefault("device", ""))
                    + ";" + encode(card[EXPIRY]) + ";" + encode(card[UID]));
        }
    }

    private void card(HttpExchange exchange) throws IOException {
        String[] card = find(UID, query(exchange).get("uid"));
        if (card == null) answer(exchange, 404, "unknown card");
        else answer(exchange, 200, card[DESIGNATION] + "\n" + card[PICTOGRAM]);
    }

    private String[] find(int field, String value) {
        for (String[] card : cards) {
            if (card[field].equals(value)) return card;
        }
        return null;
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
