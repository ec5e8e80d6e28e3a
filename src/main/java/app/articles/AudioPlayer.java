package app.articles;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import app.resources.AppContext;

/**
 * Plays one voice note at a time. The position of each clip is kept in ProgressTracker, and the
 * row listening for that clip is told the position as it plays and when it stops.
 */
public class AudioPlayer {
    private static final long TICK_MS = 200;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static String currentUrl;

    private static final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (player != null && currentUrl != null) {
                report(currentUrl, player.getCurrentPosition(), false);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public static boolean isPlaying(String url) {
        return player != null && url != null && url.equals(currentUrl);
    }

    /**
     * The URL of the clip playing now, or null.
     */
    public static String getCurrentUrl() {
        return player == null ? null : currentUrl;
    }

    /**
     * Plays the clip from position ms. A position of -1 on the clip that is playing pauses it (its
     * position is kept); any other call on it seeks. Starting a clip stops the one playing before.
     */
    public static void play(String url, Uri uri, int position) {
        if (isPlaying(url)) {
            if (position == -1) {
                stop(false);
            } else {
                player.seekTo(position);
                report(url, position, false);
            }
            return;
        }
        stop(false);
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(AppContext.getInstance().getContext(), uri);
            mediaPlayer.prepare();
            if (position > 0) {
                mediaPlayer.seekTo(position);
            }
            mediaPlayer.setOnCompletionListener(mp -> stop(true));
            player = mediaPlayer;
            currentUrl = url;
            mediaPlayer.start();
            handler.post(ticker);
        } catch (Exception e) {
            ChatUtils.logException(e);
            report(url, Math.max(position, 0), true);
        }
    }

    /**
     * Stops playback and frees the player; the clip's position is kept for the next play.
     */
    public static void release() {
        stop(false);
    }

    private static void stop(boolean ended) {
        handler.removeCallbacks(ticker);
        if (player == null) {
            return;
        }
        String url = currentUrl;
        int position = ended ? 0 : player.getCurrentPosition();
        try {
            player.stop();
        } catch (IllegalStateException e) {
            ChatUtils.logException(e);
        }
        player.release();
        player = null;
        currentUrl = null;
        report(url, position, true);
    }

    private static void report(String url, int position, boolean stopped) {
        ProgressTracker.setProgress(url, position);
        ProgressTracker.ProgressListener listener = ProgressTracker.getListener(url);
        if (listener != null) {
            listener.onProgress(position, stopped);
        }
    }
}
