package app.articles;

import android.app.Activity;
import android.media.MediaRecorder;
import android.view.View;
import android.view.WindowManager;

import java.io.IOException;

/**
 * Records a voice message from the microphone into a file (AAC in MPEG-4), while a view of the
 * chat window shows that recording is on; the screen stays on during the recording.
 */
public class ChatConfig {
    private final View indicator;
    private final Activity activity;
    private final MediaRecorder recorder = new MediaRecorder();
    private String outputFile;

    private ChatConfig(View indicator, Activity activity) {
        this.indicator = indicator;
        this.activity = activity;
    }

    /**
     * A recorder whose state the indicator view shows.
     */
    public static ChatConfig create(View indicator, Activity activity) {
        return new ChatConfig(indicator, activity);
    }

    public void setOutputFile(String path) {
        outputFile = path;
    }

    public void prepare() {
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile);
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Shows the indicator and keeps the screen on while active.
     */
    public void setActive(boolean active) {
        if (indicator != null) {
            indicator.setVisibility(active ? View.VISIBLE : View.GONE);
            indicator.setAlpha(1f);
        }
        if (activity != null) {
            if (active) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public void start() {
        try {
            recorder.start();
        } catch (RuntimeException e) {
            ChatUtils.logException(e);
        }
    }

    /**
     * Ends the recording; a recording too short to hold any sound leaves its file empty.
     */
    public void stop() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            ChatUtils.logException(e);
        }
        setActive(false);
    }

    public void release() {
        recorder.release();
    }

    /**
     * While the visitor slides to cancel, the indicator is dimmed.
     */
    public void setSlideActive(boolean sliding) {
        if (indicator != null) {
            indicator.setAlpha(sliding ? 0.5f : 1f);
        }
    }
}
