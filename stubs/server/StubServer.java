package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import pex.core.Encoder;

/**
 * Stand-in for the chat and help-articles service, on 127.0.0.1. It serves the calls the module
 * makes from its own state: the categories and articles of the JSON data file it is given.
 */
public class StubServer {
    private final HttpServer server;
    private final ArrayList<Hashtable<String, Object>> categories;
    private final ArrayList<Hashtable<String, Object>> articles;

    /**
     * Starts on the given port (0 picks a free one) with the data of a file on the class path
     * holding {"categories": [...], "articles": [...]}.
     */
    public StubServer(int port, String dataResource) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream(dataResource)) {
            Hashtable<?, ?> data = (Hashtable<?, ?>) Encoder.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            categories = (ArrayList) data.get("categories");
            articles = (ArrayList) data.get("articles");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/visitor/v2/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // /visitor/v2/{screen}/{resource}[/{id}]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String resource = path.length > 4 ? path[4] : "";
        if (resource.equals("categories")) {
            send(exchange, 200, list(categories));
        } else if (resource.equals("articles") && path.length > 5) {
            Hashtable<String, Object> article = find(articles, "id", path[5]);
            Hashtable<String, Object> body = new Hashtable<>();
            if (article != null) {
                body.put("data", article);
            }
            send(exchange, article != null ? 200 : 404, body);
        } else if (resource.equals("articles")) {
            String category = query(exchange, "category_id");
            if (category != null && find(categories, "id", category) == null) {
                send(exchange, 400, error(17001, "Invalid Category Id"));
                return;
            }
            String limit = query(exchange, "limit");
            ArrayList<Hashtable<String, Object>> found = new ArrayList<>();
            for (Hashtable<String, Object> article : articles) {
                if ((category == null || category.equals(article.get("category_id")))
                        && (limit == null || found.size() < Integer.parseInt(limit))) {
                    found.add(article);
                }
            }
            send(exchange, 200, list(found));
        } else {
            send(exchange, 404, error(404, "Not found"));
        }
    }

    private static Hashtable<String, Object> find(ArrayList<Hashtable<String, Object>> items, String key, Object value) {
        for (Hashtable<String, Object> item : items) {
            if (value.equals(item.get(key))) {
                return item;
            }
        }
        return null;
    }

    private static Hashtable<String, Object> list(ArrayList<Hashtable<String, Object>> items) {
        Hashtable<String, Object> body = new Hashtable<>();
        body.put("object", "list");
        body.put("data", items);
        return body;
    }

    private static Hashtable<String, Object> error(int code, String message) {
        Hashtable<String, Object> error = new Hashtable<>();
        error.put("code", code);
        error.put("message", message);
        Hashtable<String, Object> body = new Hashtable<>();
        body.put("error", error);
        return body;
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = Encoder.serialize(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
