package requests;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;

import app.articles.ChatUtils;
import app.chat.messaging.ResponseParser;
import app.config.ApiConfig;
import pex.core.Encoder;
import util.StreamUtils;

/**
 * One call to the service under the visitor's path, /visitor/v2/{visitor id}/…: the method, the
 * rest of the path and an optional JSON body go in; the status code, the JSON answer and, for a
 * failed call, the error code of its body come out.
 */
public class ServiceCall {
    private final String method;
    private final String path;
    private Object body;
    private int status = -1;
    private Hashtable result;
    private int errorCode = -1;

    /**
     * path follows /visitor/v2/{visitor id}, e.g. "/conversations".
     */
    public ServiceCall(String method, String path) {
        this(method, ChatUtils.getSender(), path);
    }

    /**
     * owner takes the place of the visitor id in the path.
     */
    public ServiceCall(String method, String owner, String path) {
        this.method = method;
        this.path = "/visitor/v2/" + owner + path;
    }

    /**
     * The JSON body: a Hashtable, an ArrayList or a plain value.
     */
    public ServiceCall setBody(Object body) {
        this.body = body;
        return this;
    }

    /**
     * Makes the call and returns its status code.
     */
    public int execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.getBaseUrl() + path).openConnection();
        ChatUtils.configureConnection(connection);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Accept", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(Encoder.serialize(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        ChatUtils.log(method + " " + path + " | status code: " + status);
        InputStream in = isSuccessful() ? connection.getInputStream() : connection.getErrorStream();
        String text = in != null ? StreamUtils.readString(in) : "";
        if (isSuccessful()) {
            Object parsed = text.trim().isEmpty() ? null : Encoder.parse(text);
            result = parsed instanceof Hashtable ? (Hashtable) parsed : null;
        } else {
            errorCode = ResponseParser.parse(text);
        }
        connection.disconnect();
        return status;
    }

    public boolean isSuccessful() {
        return status >= 200 && status < 300;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The answer's "data" member, when it is an object.
     */
    public Hashtable getData() {
        Object data = result != null ? result.get("data") : null;
        return data instanceof Hashtable ? (Hashtable) data : null;
    }

    /**
     * The answer's "data" member, when it is a list.
     */
    public ArrayList getList() {
        Object data = result != null ? result.get("data") : null;
        return data instanceof ArrayList ? (ArrayList) data : new ArrayList();
    }

    /**
     * The error code of a failed call's body, -1 when it has none (or the call succeeded).
     */
    public int getErrorCode() {
        return errorCode;
    }
}
