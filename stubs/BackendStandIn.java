// Stand-in for the app's backend, which can't be had here: a small server on the JDK's own
// HttpServer, listening on localhost. Start it with `java stubs/BackendStandIn.java [port]`; the
// port defaults to the one of base_url in src/main/res/values/strings.xml. It takes the form POSTs
// of the view and download log and of reports, counts each video's views and downloads, keeps the
// reports, prints a line per request and answers JSON built from what it holds.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendStandIn {

    private static final Map<String, Integer> counts = new HashMap<>();
    private static final List<Map<String, String>> reports = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/log_action", exchange -> answer(exchange, "action_status", "video_id", "secure_token_key"));
        server.createContext("/api/report_video", exchange -> answer(exchange, "video_id", "video_report",
                "report_description", "video_report_cat", "secure_token_key"));
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port + "/");
    }

    private static synchronized void answer(HttpExchange exchange, String... needed) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(decode(kv[0]), decode(kv[1]));
        }
        String missing = null;
        for (String field : needed) if (!form.containsKey(field)) missing = field;
        int status = 200;
        String json;
        if (missing != null) {
            status = 400;
            json = "{\"status\":\"error\",\"message\":\"missing " + missing + "\"}";
        } else if (form.containsKey("action_status")) {
            String video = form.get("video_id");
            String action = form.get("action_status");
            int count = counts.merge(video + " " + action, 1, Integer::sum);
            json = "{\"status\":\"success\",\"video_id\":" + quote(video) + ",\"action\":" + quote(action) + ",\"count\":" + count + "}";
        } else {
            reports.add(form);
            json = "{\"status\":\"success\",\"video_id\":" + quote(form.get("video_id")) + ",\"reports\":" + reports.size() + "}";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form + " -> " + status + " " + json);
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
