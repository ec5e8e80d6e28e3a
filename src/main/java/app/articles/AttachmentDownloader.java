package app.articles;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Hashtable;

import app.chat.listeners.ProgressCallback;
import app.config.ApiConfig;
import app.models.Chat;
import app.models.ChatMessage;
import app.resources.AppContext;
import broadcast.LocalBroadcasts;
import com.zoho.livechat.android.provider.ChatContracts;

/**
 * Sends attachment messages: uploads the local file to the conversation's attachments, one thread
 * per file path, and marks the message SENT or FAILURE. The row showing a file listens to its
 * upload's percentage on the main thread.
 */
public class AttachmentDownloader {
    private static final AttachmentDownloader instance = new AttachmentDownloader();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Hashtable<String, Upload> uploads = new Hashtable<>();
    private final HashSet<String> resending = new HashSet<>();

    public static AttachmentDownloader getInstance() {
        return instance;
    }

    public boolean isUploading(String path) {
        return uploads.containsKey(path);
    }

    /**
     * Listens to the running upload of the path; the row bound last replaces the one before.
     */
    public void addProgressListener(ChatMessage message, String path, ProgressCallback callback) {
        Upload upload = uploads.get(path);
        if (upload != null && upload.message.getMessageId() != null && upload.message.getMessageId().equals(message.getMessageId())) {
            upload.callback = callback;
        }
    }

    /**
     * Stops the upload of the path; its message is left FAILURE, so the row offers a retry.
     */
    public void cancelUpload(String path) {
        Upload upload = uploads.remove(path);
        if (upload != null) {
            upload.cancel();
        }
    }

    /**
     * Uploads the file at path as the message's attachment. isLog marks a log file the host
     * app sends (its name starts with "log_").
     */
    public void upload(Chat chat, String path, ChatMessage message, boolean isLog) {
        start(new Upload(chat, path, message, isLog));
    }

    /**
     * A second upload of a path already uploading is dropped.
     */
    private synchronized void start(Upload upload) {
        if (uploads.containsKey(upload.path)) {
            return;
        }
        uploads.put(upload.path, upload);
        upload.start();
    }

    /**
     * Uploads as upload does, first keeping the file in storage under the name its row looks it
     * up by, so the sender can open (or play) it from the device.
     */
    public void uploadAndSave(Chat chat, String path, ChatMessage message, boolean isLog) {
        File source = new File(path);
        File stored = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName(message.getAttachment().getFileName(), message.getMessageId()));
        if (!stored.getAbsolutePath().equals(source.getAbsolutePath())) {
            try (InputStream in = new FileInputStream(source)) {
                FileStorage.INSTANCE.saveStream(in, stored.getName());
            } catch (IOException e) {
                ChatUtils.logException(e);
            }
        }
        upload(chat, path, message, isLog);
    }

    /**
     * Whether the attachment of that id is being sent again (see download).
     */
    public boolean isDownloading(String attachmentId) {
        synchronized (resending) {
            return resending.contains(attachmentId);
        }
    }

    public void markDownloading(String attachmentId) {
        synchronized (resending) {
            resending.add(attachmentId);
        }
    }

    /**
     * Sends again the attachment of a failed message, from its stored copy (named after the
     * message's time); the mark set by markDownloading is cleared when that upload ends.
     */
    public void download(Chat chat, String attachmentId, ChatMessage message, boolean isLog) {
        File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.buildFileName(message.getAttachment().getFileName(), message.getTime()));
        Upload upload = new Upload(chat, file.getAbsolutePath(), message, isLog);
        upload.attachmentId = attachmentId;
        start(upload);
    }

    private class Upload extends Thread {
        final ChatMessage message;
        final String path;
        private final Chat chat;
        private final boolean isLog;
        String attachmentId;
        volatile ProgressCallback callback;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Upload(Chat chat, String path, ChatMessage message, boolean isLog) {
            this.chat = chat;
            this.path = path;
            this.message = message;
            this.isLog = isLog;
        }

        void cancel() {
            cancelled = true;
            if (connection != null) {
                connection.disconnect();
            }
            finish(ChatContracts.MessageStatus.FAILURE);
        }

        @Override
        public void run() {
            try {
                File file = new File(path);
                String name = message.getAttachment() != null ? message.getAttachment().getFileName() : file.getName();
                String url = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/attachments", ChatUtils.getPortalName(), chat.getConversationId())
                        + "?file_name=" + URLEncoder.encode(name, "UTF-8")
                        + "&client_message_id=" + URLEncoder.encode(message.getMessageId(), "UTF-8")
                        + "&log=" + isLog;
                connection = ChatUtils.configureConnection((HttpURLConnection) new URL(url).openConnection());
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                String mime = URLConnection.guessContentTypeFromName(name);
                connection.setRequestProperty("Content-Type", mime != null ? mime : "application/octet-stream");
                long total = file.length();
                connection.setFixedLengthStreamingMode(total);
                long start = System.currentTimeMillis();
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : 100;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            int left = ChatDownloadManager.secondsLeft(start, done, total);
                            handler.post(() -> {
                                ProgressCallback current = callback;
                                if (current != null) {
                                    current.onProgress(percent, left);
                                }
                            });
                        }
                    }
                }
                if (cancelled) {
                    return;
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                    throw new IOException("Upload failed with status " + status);
                }
                finish(ChatContracts.MessageStatus.SENT);
            } catch (Exception e) {
                if (!cancelled) {
                    ChatUtils.logException(e);
                    finish(ChatContracts.MessageStatus.FAILURE);
                }
            }
        }

        /**
         * Stores the message's new status and tells an open chat screen to reload it.
         */
        private void finish(ChatContracts.MessageStatus status) {
            uploads.remove(path, this);
            if (attachmentId != null) {
                synchronized (resending) {
                    resending.remove(attachmentId);
                }
            }
            message.setStatus(status.getValue());
            ContentValues values = new ContentValues();
            values.put("STATUS", status.getValue());
            AppContext.getInstance().getContext().getContentResolver().update(ChatContracts.MessagesTable.CONTENT_URI, values,
                    "MSGID=?", new String[]{message.getMessageId()});
            Intent intent = new Intent("receivelivechat");
            intent.putExtra("message", "refreshchat");
            intent.putExtra("chid", message.getChatId());
            LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);
        }
    }
}
