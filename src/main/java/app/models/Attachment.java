package app.models;

import java.util.Hashtable;

import pex.core.Encoder;

/**
 * A file sent with a message, or the marker data of an info message (e.g. mode "REOPEN"). Keys of
 * its JSON object: id, type (mime type), url, name, size, path (the local copy), time, caption,
 * dimension (width and height) and mode.
 */
public class Attachment {
    private final Hashtable<String, Object> data;

    public Attachment(Hashtable data) {
        this.data = data != null ? data : new Hashtable<String, Object>();
    }

    /**
     * A file picked on this device: url stays null until it is uploaded, and the time, which also
     * names the stored copy, is its id.
     */
    public Attachment(String mimeType, String url, Hashtable<String, String> dimension, long size, String name, String path, long time) {
        data = new Hashtable<>();
        put("id", String.valueOf(time));
        put("type", mimeType);
        put("url", url);
        put("dimension", dimension);
        put("size", size);
        put("name", name);
        put("path", path);
        put("time", time);
    }

    private void put(String key, Object value) {
        if (value != null) {
            data.put(key, value);
        }
    }

    public String getId() {
        return ActionPayload.text(data, "id");
    }

    public String getMimeType() {
        return ActionPayload.text(data, "type");
    }

    public String getFileName() {
        return ActionPayload.text(data, "name");
    }

    public String getName() {
        return getFileName();
    }

    /**
     * Where the file is: its url once uploaded, else the local copy's path.
     */
    public String getUrl() {
        String url = ActionPayload.text(data, "url");
        return url != null ? url : ActionPayload.text(data, "path");
    }

    public long getSize() {
        Object size = data.get("size");
        if (size instanceof Number) {
            return ((Number) size).longValue();
        }
        try {
            return size != null ? Long.parseLong(String.valueOf(size).trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public String getCaption() {
        return ActionPayload.text(data, "caption");
    }

    public String getMode() {
        return ActionPayload.text(data, "mode");
    }

    public void setPath(String path) {
        put("path", path);
    }

    /**
     * The attachment as JSON text, as it is stored.
     */
    @Override
    public String toString() {
        return Encoder.serialize(data);
    }
}
