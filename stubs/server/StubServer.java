package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.network.ErrorCode;
import pex.core.Encoder;

/**
 * Stand-in for the chat and help-articles service, on 127.0.0.1. It serves the calls the module
 * makes from its own state: the categories and articles of the JSON data file it is given, and the
 * conversations (with their messages) that the module creates. A conversation is
 * {"id", "chat_id", "visitor_id", "status": "open" or "ended", "question", "department",
 * "created_time", "attender": {"id", "name"} of the agent who answers}; a message {"id", "text", "sender", "sender_name", "time", "type", "meta"}.
 * Files posted to a conversation are kept for download, and every operator and bot has the same
 * photo.
 */
public class StubServer {
    private final HttpServer server;
    private final ArrayList<Hashtable<String, Object>> categories;
    private final ArrayList<Hashtable<String, Object>> articles;
    /** The conversations by id, in the order they were created. */
    private final LinkedHashMap<String, Hashtable<String, Object>> conversations = new LinkedHashMap<>();
    private int lastId = 0;
    /** The visitor's answers to translation offers: {"session_id", "language", "accepted"}. */
    private final ArrayList<Hashtable<String, Object>> translations = new ArrayList<>();
    /** The files posted to conversations, by attachment id. */
    private final Hashtable<String, byte[]> attachments = new Hashtable<>();
    /** The queue state new conversations are answered with (see queueNewConversations), or null. */
    private Hashtable<String, Object> queue;
    /** Set while uploads are held (see holdUploads). */
    private volatile CountDownLatch uploadGate;
    /** The photo every operator and bot has: a grey disc. */
    private static final byte[] AVATAR = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAeUlEQVR4nO3WMRKAIAxEUe5fcQhrrwidM45KQiTsFlukJP9VmlKPsyAn8qgZkwKwomFMZtyFyAy7ILvin4id8VcEHSA7/kAg4jeEAKj4hRBAAAFoAPAPkQAUv2OKg4QCAD9KKc7ylZDhfg/gD8Lc7QXMYKb2RQBLpwPBgFHLrBGNTAAAAABJRU5ErkJggg==");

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
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            // A call the stub cannot serve is answered, so the caller does not wait out its timeout.
            e.printStackTrace();
            send(exchange, 500, error(500, String.valueOf(e)));
        }
    }

    private void route(HttpExchange exchange) throws IOException {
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
        } else if (resource.equals("conversations")) {
            handleConversations(exchange, path);
        } else if ((resource.equals("operators") || resource.equals("bots")) && path.length > 6 && path[6].equals("photo")) {
            sendBytes(exchange, 200, "image/png", AVATAR);
        } else if (resource.equals("translation") && exchange.getRequestMethod().equals("POST")) {
            translations.add(readBody(exchange));
            sendEmpty(exchange, 204);
        } else {
            send(exchange, 404, error(404, "Not found"));
        }
    }

    /**
     * /visitor/v2/{visitor}/conversations[/{id}[/{action}]]
     */
    private void handleConversations(HttpExchange exchange, String[] path) throws IOException {
        String method = exchange.getRequestMethod();
        String visitor = path[3];
        String id = path.length > 5 ? path[5] : null;
        String action = path.length > 6 ? path[6] : "";
        if (id == null) {
            if (method.equals("POST")) {
                send(exchange, 200, data(summary(create(visitor, readBody(exchange)))));
            } else {
                ArrayList<Hashtable<String, Object>> found = new ArrayList<>();
                for (Hashtable<String, Object> conversation : conversations.values()) {
                    if (visitor.equals(conversation.get("visitor_id"))) {
                        found.add(summary(conversation));
                    }
                }
                send(exchange, 200, list(found));
            }
            return;
        }
        Hashtable<String, Object> body = new Hashtable<>();
        byte[] upload = new byte[0];
        if (method.equals("POST") && action.equals("attachments")) {
            awaitUploads();
            try (InputStream in = exchange.getRequestBody()) {
                upload = in.readAllBytes();
            }
        } else if (method.equals("POST")) {
            body = readBody(exchange);
        }
        if (body.get("visitor_id") != null) {
            // A call made under the portal's name says whose it is.
            visitor = String.valueOf(body.get("visitor_id"));
        }
        Hashtable<String, Object> conversation = conversations.get(id);
        if (conversation == null && action.equals("open")) {
            body.put("id", id);
            conversation = create(visitor, body);
        } else if (conversation != null && action.equals("open") && body.get("question") != null) {
            addMessage(conversation, body.get("client_message_id"), body.get("question"), visitor, null, null);
        }
        if (conversation == null) {
            send(exchange, 404, error(ErrorCode.INVALID_CONVERSATION_ID.code, "Invalid conversation id"));
            return;
        }
        ArrayList<Hashtable<String, Object>> messages = messagesOf(conversation);
        boolean ended = "ended".equals(conversation.get("status"));
        if (action.isEmpty() && method.equals("GET")) {
            send(exchange, 200, data(summary(conversation)));
        } else if (action.isEmpty() && method.equals("DELETE")) {
            conversation.put("status", "ended");
            send(exchange, 200, data(summary(conversation)));
        } else if (action.equals("history") && method.equals("DELETE")) {
            messages.clear();
            conversation.put("status", "ended");
            sendEmpty(exchange, 204);
        } else if (action.equals("messages") && method.equals("GET")) {
            String since = query(exchange, "since");
            ArrayList<Hashtable<String, Object>> found = new ArrayList<>();
            for (Hashtable<String, Object> message : messages) {
                if (since == null || ((Number) message.get("time")).longValue() > Long.parseLong(since)) {
                    found.add(message);
                }
            }
            send(exchange, 200, list(found));
        } else if (action.equals("messages") && method.equals("POST")) {
            if (ended) {
                send(exchange, 400, error(ErrorCode.CONVERSATION_ALREADY_ENDED.code, "Conversation already ended"));
                return;
            }
            addMessage(conversation, body.get("client_message_id"), body.get("text"), visitor, null, meta(body.get("meta")));
            if (body.get("department") != null) {
                // An answer that picks the agent or department the chat goes to.
                conversation.put("department", body.get("department"));
            }
            sendEmpty(exchange, 204);
        } else if (action.equals("restart") || action.equals("open")) {
            if (!action.equals("open") || !"queued".equals(conversation.get("status"))) {
                // a chat opened into the queue waits there
                conversation.put("status", "open");
            }
            send(exchange, 200, data(summary(conversation)));
        } else if (action.equals("transfer")) {
            conversation.put("status", "open");
            addMessage(conversation, body.get("client_message_id"), body.get("text"), visitor, null, null);
            send(exchange, 200, data(summary(conversation)));
        } else if (action.equals("draft")) {
            conversation.put("draft", body.containsKey("text") ? body.get("text") : "");
            sendEmpty(exchange, 204);
        } else if (action.equals("actions")) {
            if (conversation.containsKey("transfer_department")) {
                send(exchange, 400, error(ErrorCode.CHAT_TRANSFER_ALREADY_IN_PROGRESS.code, "Chat transfer already in progress"));
            } else if (body.get("department") == null) {
                send(exchange, 400, error(ErrorCode.NO_ONLINE_USER_IN_DEPARTMENT.code, "No online user in department"));
            } else {
                conversation.put("transfer_department", body.get("department"));
                sendEmpty(exchange, 204);
            }
        } else if (action.equals("attachments") && method.equals("POST")) {
            String name = query(exchange, "file_name");
            String attachmentId = "attachment_" + (++lastId);
            attachments.put(attachmentId, upload);
            Hashtable<String, Object> attachment = new Hashtable<>();
            attachment.put("id", attachmentId);
            attachment.put("url", attachmentId);
            attachment.put("name", name != null ? name : attachmentId);
            attachment.put("size", upload.length);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null) {
                attachment.put("type", type);
            }
            Hashtable<String, Object> meta = new Hashtable<>();
            meta.put("attachment", attachment);
            // Files go up under the portal's name; they are the conversation's visitor's.
            int count = messages.size();
            addMessage(conversation, query(exchange, "client_message_id"), attachment.get("name"), String.valueOf(conversation.get("visitor_id")), null, meta);
            if (messages.size() > count) {
                messages.get(count).put("type", typeOf(type));
            }
            send(exchange, 200, data(attachment));
        } else if (action.equals("download") && method.equals("GET")) {
            byte[] file = attachments.get(query(exchange, "url"));
            if (file == null) {
                send(exchange, 404, error(404, "Not found"));
            } else {
                sendBytes(exchange, 200, "application/octet-stream", file);
            }
        } else if (action.equals("transcript")) {
            Object emails = body.get("emails");
            if (!(emails instanceof ArrayList) || ((ArrayList<?>) emails).isEmpty()) {
                send(exchange, 400, error(400, "No email address"));
                return;
            }
            ArrayList<Object> sent = (ArrayList<Object>) conversation.get("transcripts");
            sent.addAll((ArrayList<?>) emails);
            sendEmpty(exchange, 204);
        } else {
            send(exchange, 404, error(404, "Not found"));
        }
    }

    /**
     * A new conversation from the body of a create call (its "id" is kept when given), or the one
     * with that id; the question is its first message, unless a message with its id is there.
     */
    private Hashtable<String, Object> create(String visitor, Hashtable<String, Object> body) {
        String id = body.get("id") != null ? String.valueOf(body.get("id")) : "conversation_" + (++lastId);
        Hashtable<String, Object> conversation = conversations.get(id);
        if (conversation == null) {
            conversation = new Hashtable<>();
            conversation.put("id", id);
            conversation.put("chat_id", "chat_" + (++lastId));
            conversation.put("visitor_id", visitor);
            conversation.put("status", "open");
            conversation.put("created_time", System.currentTimeMillis());
            conversation.put("messages", new ArrayList<Hashtable<String, Object>>());
            conversation.put("transcripts", new ArrayList<Object>());
            for (String key : new String[]{"question", "department", "name"}) {
                if (body.get(key) != null) {
                    conversation.put(key, body.get(key));
                }
            }
            conversations.put(id, conversation);
            if (queue != null) {
                // Nobody can take the chat yet: it waits in the queue from now on.
                conversation.putAll(queue);
                conversation.put("status", "queued");
                conversation.put("queue_start_time", System.currentTimeMillis());
                conversation.put("wait_end_time", System.currentTimeMillis());
                if (queue.containsKey("tick_count")) {
                    // it waits for an answer from now on (see countWaitTicks)
                    conversation.put("wait_start", System.currentTimeMillis());
                }
            }
        }
        if (body.get("question") != null) {
            addMessage(conversation, body.get("client_message_id"), body.get("question"), visitor, body.get("name"), meta(body.get("meta")));
        }
        return conversation;
    }

    private void addMessage(Hashtable<String, Object> conversation, Object id, Object text, String sender, Object senderName, Object meta) {
        ArrayList<Hashtable<String, Object>> messages = messagesOf(conversation);
        String messageId = id != null ? String.valueOf(id) : "message_" + (++lastId);
        for (Hashtable<String, Object> message : messages) {
            if (messageId.equals(message.get("id"))) {
                return;
            }
        }
        Hashtable<String, Object> message = new Hashtable<>();
        message.put("id", messageId);
        message.put("text", text != null ? String.valueOf(text) : "");
        message.put("sender", sender);
        if (senderName != null) {
            message.put("sender_name", senderName);
        }
        message.put("time", System.currentTimeMillis());
        message.put("type", 2);
        if (meta != null) {
            message.put("meta", meta);
        }
        messages.add(message);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Hashtable<String, Object>> messagesOf(Hashtable<String, Object> conversation) {
        return (ArrayList<Hashtable<String, Object>>) conversation.get("messages");
    }

    /**
     * Meta arrives as an object or as JSON text.
     */
    private static Object meta(Object meta) {
        return meta instanceof String ? Encoder.parse((String) meta) : meta;
    }

    /**
     * The conversation without its messages and other inner state.
     */
    private static Hashtable<String, Object> summary(Hashtable<String, Object> conversation) {
        Hashtable<String, Object> summary = new Hashtable<>();
        for (String key : new String[]{"id", "chat_id", "visitor_id", "status", "question", "department", "created_time", "attender",
                "queue_position", "average_wait_time", "queue_start_time", "wait_count", "wait_interval", "wait_end_time", "timer_duration", "transfer_department",
                "wait_start", "tick_count", "tick_interval"}) {
            if (conversation.get(key) != null) {
                summary.put(key, conversation.get(key));
            }
        }
        ArrayList<Hashtable<String, Object>> messages = messagesOf(conversation);
        if (!messages.isEmpty()) {
            summary.put("last_message_time", messages.get(messages.size() - 1).get("time"));
        }
        return summary;
    }

    private static Hashtable<String, Object> data(Object value) {
        Hashtable<String, Object> body = new Hashtable<>();
        body.put("data", value);
        return body;
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, Object> readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Object body = text.trim().isEmpty() ? null : Encoder.parse(text);
            return body instanceof Hashtable ? (Hashtable<String, Object>) body : new Hashtable<>();
        }
    }

    private static void sendBytes(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendEmpty(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    // What a test may see and do as the other side of the chat.

    /**
     * The conversations' ids, oldest first.
     */
    public synchronized ArrayList<String> getConversationIds() {
        return new ArrayList<>(conversations.keySet());
    }

    /**
     * The conversation (without its messages), or null.
     */
    public synchronized Hashtable<String, Object> getConversation(String id) {
        Hashtable<String, Object> conversation = conversations.get(id);
        return conversation != null ? summary(conversation) : null;
    }

    /**
     * What the visitor last typed in the conversation (its draft), or null when none came.
     */
    public synchronized Object getDraft(String id) {
        Hashtable<String, Object> conversation = conversations.get(id);
        return conversation != null ? conversation.get("draft") : null;
    }

    /**
     * The conversation's messages, oldest first, or null when there is no such conversation.
     */
    public synchronized ArrayList<Hashtable<String, Object>> getMessages(String id) {
        Hashtable<String, Object> conversation = conversations.get(id);
        return conversation != null ? new ArrayList<>(messagesOf(conversation)) : null;
    }

    /**
     * The visitor's answers to translation offers, oldest first.
     */
    public synchronized ArrayList<Hashtable<String, Object>> getTranslations() {
        return new ArrayList<>(translations);
    }

    /**
     * The addresses the conversation's transcript was mailed to.
     */
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<Object> getTranscriptMails(String id) {
        return new ArrayList<>((ArrayList<Object>) conversations.get(id).get("transcripts"));
    }

    /**
     * The bytes of a file posted to a conversation, by its attachment id, or null.
     */
    public synchronized byte[] getAttachment(String attachmentId) {
        return attachments.get(attachmentId);
    }

    /**
     * The agent sends a file into the conversation, kept for download like a posted one.
     */
    public synchronized void addAgentFile(String id, String name, String type, byte[] bytes) {
        Hashtable<String, Object> conversation = conversations.get(id);
        if (conversation != null) {
            String attachmentId = "attachment_" + (++lastId);
            attachments.put(attachmentId, bytes);
            Hashtable<String, Object> attachment = new Hashtable<>();
            attachment.put("id", attachmentId);
            attachment.put("url", attachmentId);
            attachment.put("name", name);
            attachment.put("size", bytes.length);
            attachment.put("type", type);
            Hashtable<String, Object> meta = new Hashtable<>();
            meta.put("attachment", attachment);
            addMessage(conversation, null, name, "agent_1", "Agent", meta);
            messagesOf(conversation).get(messagesOf(conversation).size() - 1).put("type", typeOf(type));
        }
    }

    /**
     * The message type of a file of that content type: 3 image, 7 audio, 38 video, 4 any other.
     */
    private static int typeOf(String contentType) {
        String type = contentType != null ? contentType : "";
        return type.startsWith("image") ? 3 : type.startsWith("audio") ? 7 : type.startsWith("video") ? 38 : 4;
    }

    /**
     * While held, a file posted to a conversation is not read (the sender stays mid-upload, and
     * every other call waits too) until the hold ends or thirty seconds pass.
     */
    public void holdUploads(boolean hold) {
        CountDownLatch gate = uploadGate;
        uploadGate = hold ? new CountDownLatch(1) : null;
        if (gate != null) {
            gate.countDown();
        }
    }

    private void awaitUploads() {
        CountDownLatch gate = uploadGate;
        try {
            if (gate != null) {
                gate.await(30, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Conversations created from now on are answered as queued ("status": "queued"): at the
     * position, with the average wait per chat ahead, a wait timer of waitCount steps of
     * waitInterval seconds and an end-chat countdown of timerDuration seconds.
     */
    public synchronized void queueNewConversations(int position, int averageWait, int waitCount, int waitInterval, int timerDuration) {
        queue = new Hashtable<>();
        queue.put("queue_position", position);
        queue.put("average_wait_time", averageWait);
        queue.put("wait_count", waitCount);
        queue.put("wait_interval", waitInterval);
        queue.put("timer_duration", timerDuration);
    }

    /**
     * Conversations queued from now on (see queueNewConversations) also wait for an answer from
     * their creation, counted down in tickCount ticks of tickInterval ms.
     */
    public synchronized void countWaitTicks(int tickCount, long tickInterval) {
        queue.put("tick_count", tickCount);
        queue.put("tick_interval", tickInterval);
    }

    /**
     * The agent ends the conversation; the visitor's next message is refused as already ended.
     */
    public synchronized void endConversation(String id) {
        Hashtable<String, Object> conversation = conversations.get(id);
        if (conversation != null) {
            conversation.put("status", "ended");
        }
    }

    /**
     * The agent writes into the conversation, and so attends it.
     */
    public synchronized void addAgentMessage(String id, String text) {
        Hashtable<String, Object> conversation = conversations.get(id);
        if (conversation != null) {
            addMessage(conversation, null, text, "agent_1", "Agent", null);
            Hashtable<String, Object> attender = new Hashtable<>();
            attender.put("id", "agent_1");
            attender.put("name", "Agent");
            conversation.put("attender", attender);
        }
    }

    /**
     * The bot (a "$" sender) writes into the conversation, with meta such as {"agent_list": true, "options": […]}.
     */
    public synchronized void addBotMessage(String id, String text, Hashtable<String, Object> meta) {
        Hashtable<String, Object> conversation = conversations.get(id);
        if (conversation != null) {
            addMessage(conversation, null, text, "$bot_1", "Bot", meta);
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
