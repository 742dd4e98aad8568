// Stand-in for the app's own credit server (user_details.php, update_info.php), which can't be had here:
// a plain Java program on the JDK's HTTP server keeping a ledger per email in memory.
// user_details.php registers a new email (joining credits, its my_deep_link; a refer_from that is another
// user's deep link earns that user 15 credits) and answers the sums; update_info.php "add"s amount to the
// earn_type column (earn_buy, earn_gift) or "sub"s it into cost_total. Each answer is the JSON of the five sums.
// Run: java -cp target/classes appserver.CreditServer PORT
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CreditServer {
    static final int JOINING_CREDITS = 10, REFER_CREDITS = 15;
    static final List<String> EARN_COLUMNS = Arrays.asList("earn_buy", "earn_gift");
    private final Map<String, Map<String, Integer>> ledger = new HashMap<>();
    private final Map<String, String> deepLinks = new HashMap<>();

    public static HttpServer start(int port) throws IOException {
        CreditServer credits = new CreditServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", credits::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Credit server listening on 127.0.0.1:" + args[0]);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String email = params.get("email");
        Map<String, Integer> sums = ledger.get(email);
        boolean details = path.endsWith("/user_details.php"), update = path.endsWith("/update_info.php");
        if (details && email != null && sums == null) sums = register(email, params.get("my_deep_link"), params.get("refer_from"));
        if (sums == null || !(details || update)) {
            reply(exchange, 404, "{\"error\":\"unknown user or path\"}");
            return;
        }
        if (update) {
            int amount = Integer.parseInt(params.getOrDefault("amount", "0"));
            if ("sub".equals(params.get("type"))) sums.merge("cost_total", amount, Integer::sum);
            else if ("add".equals(params.get("type")) && EARN_COLUMNS.contains(params.get("earn_type")))
                sums.merge(params.get("earn_type"), amount, Integer::sum);
        }
        StringBuilder json = new StringBuilder();
        for (Map.Entry<String, Integer> sum : sums.entrySet()) {
            json.append(json.length() == 0 ? "{" : ",").append('"').append(sum.getKey()).append("\":").append(sum.getValue());
        }
        reply(exchange, 200, json.append('}').toString());
    }

    private Map<String, Integer> register(String email, String myDeepLink, String referFrom) {
        Map<String, Integer> sums = new LinkedHashMap<>();
        for (String column : new String[]{"earn_buy", "earn_refer", "earn_joining", "earn_gift", "cost_total"}) sums.put(column, 0);
        sums.put("earn_joining", JOINING_CREDITS);
        ledger.put(email, sums);
        for (Map.Entry<String, String> user : deepLinks.entrySet()) {
            if (user.getValue().equals(referFrom)) ledger.get(user.getKey()).merge("earn_refer", REFER_CREDITS, Integer::sum);
        }
        if (myDeepLink != null) deepLinks.put(email, myDeepLink);
        return sums;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
