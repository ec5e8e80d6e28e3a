package app.articles;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import app.chat.listeners.TransferListener;

/**
 * Downloads attachments into FileStorage, one thread per URL. The row showing a URL listens to
 * its download and is told the percentage, the end, a failure or a cancel on the main thread.
 */
public class ChatDownloadManager {
    private static final ChatDownloadManager instance = new ChatDownloadManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Hashtable<String, Download> downloads = new Hashtable<>();

    public static ChatDownloadManager getInstance() {
        return instance;
    }

    public boolean isDownloading(String url) {
        return downloads.containsKey(url);
    }

    /**
     * Listens to the running download of the URL. One row shows a URL, so the listener of the row
     * bound last replaces the one before.
     */
    public void addListener(String url, TransferListener listener) {
        Download download = downloads.get(url);
        if (download != null && listener != null) {
            download.listener = listener;
        }
    }

    /**
     * Starts fetching the URL into the stored file of that name; size is the expected length in
     * bytes (for the percentage). A second call for a URL already loading does nothing.
     */
    public synchronized void download(String url, String fileName, long size, TransferListener listener) {
        if (downloads.containsKey(url)) {
            addListener(url, listener);
            return;
        }
        Download download = new Download(url, fileName, size);
        download.listener = listener;
        downloads.put(url, download);
        download.start();
    }

    public void cancelDownload(String url) {
        Download download = downloads.remove(url);
        if (download != null) {
            download.cancel();
        }
    }

    /**
     * Seconds a transfer still needs at the rate so far, or -1 while that is not known.
     */
    static int secondsLeft(long startMillis, long done, long total) {
        long elapsed = System.currentTimeMillis() - startMillis;
        if (done <= 0 || total <= 0 || elapsed <= 0) {
            return -1;
        }
        return (int) ((total - done) * elapsed / done / 1000);
    }

    public void cancelAll() {
        for (String url : new ArrayList<>(downloads.keySet())) {
            cancelDownload(url);
        }
    }

    private class Download extends Thread {
        volatile TransferListener listener;
        private final String url;
        private final String fileName;
        private final long size;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(String url, String fileName, long size) {
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }

        void cancel() {
            cancelled = true;
            if (connection != null) {
                connection.disconnect();
            }
            tell(l -> l.onCancel());
        }

        @Override
        public void run() {
            // Written under a temporary name, so a row never takes a half file for a whole one.
            File part = FileStorage.INSTANCE.getFile(fileName + ".part");
            try {
                connection = ChatUtils.configureConnection((HttpURLConnection) new URL(url).openConnection());
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Download failed with status " + connection.getResponseCode());
                }
                long total = size > 0 ? size : connection.getContentLength();
                long start = System.currentTimeMillis();
                long done = 0;
                int lastPercent = -1;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            int left = secondsLeft(start, done, total);
                            tell(l -> l.onProgress(percent, left));
                        }
                    }
                }
                if (cancelled) {
                    part.delete();
                    return;
                }
                if (!part.renameTo(FileStorage.INSTANCE.getFile(fileName))) {
                    throw new IOException("Could not store " + fileName);
                }
                // Ended on the main thread, where rows ask isDownloading, so a row bound meanwhile
                // has its listener told.
                handler.post(() -> downloads.remove(url));
                tell(l -> l.onComplete());
            } catch (Exception e) {
                part.delete();
                if (!cancelled) {
                    ChatUtils.logException(e);
                    downloads.remove(url);
                    tell(l -> l.onFailure());
                }
            }
        }

        private void tell(Event event) {
            handler.post(() -> {
                TransferListener current = listener;
                if (current != null) {
                    event.tell(current);
                }
            });
        }
    }

    private interface Event {
        void tell(TransferListener listener);
    }
}
