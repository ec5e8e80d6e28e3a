package app.articles;

import java.util.Hashtable;

/**
 * Remembers, per audio URL, how far playback got (in ms) and which row listens for changes, so a
 * recycled row shows the right position of the clip it binds.
 */
public class ProgressTracker {
    private static final Hashtable<String, Integer> progress = new Hashtable<>();
    private static final Hashtable<String, ProgressListener> listeners = new Hashtable<>();

    /**
     * Told the playback position; isComplete when the clip stopped (ended or paused).
     */
    public interface ProgressListener {
        void onProgress(int progress, boolean isComplete);
    }

    public static int getProgress(String url) {
        Integer value = progress.get(url);
        return value == null ? 0 : value;
    }

    public static void setProgress(String url, int value) {
        progress.put(url, value);
    }

    public static ProgressListener getListener(String url) {
        return listeners.get(url);
    }

    /**
     * One listener per URL: the row bound last replaces the one before.
     */
    public static void setListener(String url, ProgressListener listener) {
        listeners.put(url, listener);
    }
}
