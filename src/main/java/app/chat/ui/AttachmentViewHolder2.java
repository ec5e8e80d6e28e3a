/*
 * Binds one chat row that holds an audio attachment and switches it between upload, download and
 * playback states. bindMessage chooses the state from the message status and from whether the
 * cached file has reached the attachment size, then sets visibility, icons and click listeners to
 * match. Click handlers and transfer callbacks call bindMessage again, so each state change is
 * drawn by the same path. The adapter position, the activity state and, for download and playback
 * callbacks, boundUrl keep late callbacks from touching a recycled row or a closed screen.
 * Playback position is kept in ProgressTracker under the download URL, so it survives rebinding.
 */
package app.chat.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import app.articles.AttachmentDownloader;
import app.articles.AudioPlayer;
import app.articles.ChatDownloadManager;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.FileStorage;
import app.articles.ProgressTracker;

import app.resources.AppContext;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.StyleRes;

import app.chat.listeners.ActionHandler;
import app.chat.listeners.ProgressCallback;
import app.chat.listeners.TransferListener;
import app.chat.messaging.ChatRecords;

import broadcast.LocalBroadcasts;

import app.utils.UiUtils;

import app.config.ApiConfig;

import app.models.Attachment;
import app.models.Chat;
import app.models.ChatMessage;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

public class AttachmentViewHolder2 extends ChatViewHolder {

    private LinearLayout container;
    private LinearLayout contentLayout;
    private ImageView thumbnailView;
    private RelativeLayout bubbleLayout;
    private RelativeLayout retryLayout;
    private RelativeLayout downloadLayout;
    private CircularProgressView progressView;
    private ImageView actionIcon;
    private SeekBar seekBar;
    private TextView durationView;
    // The download URL of the message bound last: download and playback callbacks of another URL
    // leave this row alone, as the row may have been recycled for another message.
    private String boundUrl;

    /**
     * Looks up the row's views once and fixes the styling that depends only on direction: the
     * container width and the bubble stroke colour. Per-message styling is set again in
     * bindMessage because the holder is reused.
     */
    public AttachmentViewHolder2(View view, boolean incoming, ActionHandler actionHandler) {
        super(view, incoming);
        this.container = (LinearLayout) view.findViewById(IdRes.container);
        // The row is capped at getChipMaxWidth() and wraps its content vertically.
        this.container.setLayoutParams(new RelativeLayout.LayoutParams(getChipMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        this.contentLayout = (LinearLayout) view.findViewById(IdRes.contentLayout);
        this.thumbnailView = (ImageView) view.findViewById(IdRes.thumbnail);
        this.bubbleLayout = (RelativeLayout) view.findViewById(IdRes.bubbleLayout);

        if (incoming) {
            bubbleLayout.setBackground(ColorUtils.createDrawable(1, ColorUtils.getColor(bubbleLayout.getContext(), DrawableIds.bubbleStrokeIncoming)));
        } else {
            bubbleLayout.setBackground(ColorUtils.createDrawable(1, ColorUtils.getColor(bubbleLayout.getContext(), DrawableIds.bubbleStrokeOutgoing)));
        }

        this.retryLayout = (RelativeLayout) view.findViewById(IdRes.retryLayout);
        this.downloadLayout = (RelativeLayout) view.findViewById(IdRes.downloadLayout);
        this.progressView = (CircularProgressView) view.findViewById(IdRes.progressView);
        // Its own id: the base row's statusIcon is hidden for outgoing messages that did not fail.
        this.actionIcon = (ImageView) view.findViewById(IdRes.retryIcon);
        this.seekBar = (SeekBar) view.findViewById(IdRes.seekBar);
        this.durationView = (TextView) view.findViewById(IdRes.durationView);
        durationView.setTypeface(UiUtils.getTypeface());
    }

    /**
     * Returns the download icon tinted with the incoming or outgoing icon colour; the play and
     * pause getters below follow the same pattern.
     */
    private Drawable getDownloadDrawable() {
        if (incoming)
            return ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.download, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconIncoming));
        else
            return ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.download, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconOutgoing));
    }

    /**
     * Turns a millisecond string into minutes and zero-padded seconds, dropping leftover
     * milliseconds. Example: "125000" gives 125 s, so 2 minutes and 5 seconds, shown as "2:05";
     * "0" gives "0:00". A null input returns null, and a string that is not a whole number makes
     * Long.valueOf throw.
     */
    private static String formatDuration(String duration) {
        String durationStr = null;
        if (duration != null) {
            long dur = Long.valueOf(duration).longValue();
            dur = dur / 1000;
            long mins = dur / 60;
            long secs = dur % 60;
            durationStr = mins + ":" + (secs < 10 ? "0" + secs : secs);
        }
        return durationStr;
    }

    /**
     * Returns the duration in milliseconds as a string, or null when the file has no duration
     * metadata. setDataSource throws if the file cannot be opened, so callers wrap this in
     * try/catch.
     * The retriever is released whether or not the read succeeds.
     */
    public static String getMediaDuration(File cachedFile) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(AppContext.getInstance().getContext(), Uri.fromFile(cachedFile));
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            retriever.release();
        }
    }

    private Drawable getPlayDrawable() {
        if (incoming)
            return ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.play, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconIncoming));
        else
            return ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.play, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconOutgoing));
    }

    private Drawable getPauseDrawable() {
        if (incoming)
            return ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.pause, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconIncoming));
        else
            return ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.pause, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconOutgoing));
    }

    /**
     * The url and file_name are URL-encoded. If encoding file_name fails, the exception is logged
     * and the URL is returned without file_name.
     */
    private String buildDownloadUrl(final Chat chat, final Attachment attachment) {
        String baseUrl = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getPortalName(), chat.getConversationId());
        baseUrl += "?url=" + Uri.encode(attachment.getUrl()) + "&file_size=" + attachment.getSize();
        try {
            // URLEncoder.encode throws NullPointerException on a null name; the catch covers that
            // too.
            baseUrl += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return baseUrl;
    }

    /**
     * Returning true from onTouch consumes every touch so the bar cannot be dragged; returning
     * false lets the SeekBar handle touches as usual. A new listener is set on each call,
     * replacing the previous one.
     */
    private void setSeekBarTouchEnabled(final boolean enabled) {
        seekBar.setOnTouchListener(enabled ? new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        } : new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    public void bindMessage(final Chat chat, final ChatMessage message, final boolean allowAction) {
        super.bindMessage(chat, message, allowAction);

        if (incoming) {
            progressView.setColor(ColorUtils.getColor(progressView.getContext(), DrawableIds.iconIncoming));
            actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), DrawableIds.iconIncoming));
            contentLayout.setBackgroundResource(DimenIds.contentBackground);
            contentLayout.setBackgroundColor(ColorUtils.getColor(contentLayout.getContext(), DrawableIds.backgroundIncoming));
            durationView.setTextAppearance(durationView.getContext(), StyleRes.durationIncoming);
            durationView.setTypeface(UiUtils.getTypeface());
            seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), DrawableIds.progressIncoming), PorterDuff.Mode.SRC_IN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), DrawableIds.thumbIncoming));
        } else {
            progressView.setColor(ColorUtils.getColor(progressView.getContext(), DrawableIds.iconOutgoing));
            actionIcon.setColorFilter(ColorUtils.getColor(progressView.getContext(), DrawableIds.iconOutgoing));
            contentLayout.setBackgroundResource(DimenIds.contentBackground);
            contentLayout.setBackgroundColor(ColorUtils.getColor(contentLayout.getContext(), DrawableIds.backgroundOutgoing));
            durationView.setTextAppearance(durationView.getContext(), StyleRes.durationOutgoing);
            durationView.setTypeface(UiUtils.getTypeface());
            seekBar.getProgressDrawable().setColorFilter(ColorUtils.getColor(seekBar.getContext(), DrawableIds.progressOutgoing), PorterDuff.Mode.SRC_IN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                seekBar.getThumb().setTint(ColorUtils.getColor(seekBar.getContext(), DrawableIds.thumbOutgoing));
        }
        // Cleared before any branch so a recycled row never shows the previous message's position.
        seekBar.setProgress(0);
        final Attachment attachment = message.getAttachment();
        final String url = buildDownloadUrl(chat, attachment);
        // Must be set before any listener below is registered, since their callbacks compare their
        // own URL with this field.
        boundUrl = url;

        if (message.getStatus() != ChatContracts.MessageStatus.DELIVERED.getValue() && message.getStatus() != ChatContracts.MessageStatus.SENT.getValue()) {

            if (message.getStatus() == ChatContracts.MessageStatus.SENDING.getValue() || message.getStatus() == ChatContracts.MessageStatus.FAILURE.getValue()) {

                // While sending, the attachment URL holds a local file path, so the duration is
                // read from that file.
                File cachedFile = new File(attachment.getUrl());
                String duration = "0";
                try {
                    duration = getMediaDuration(cachedFile);
                    if (duration == null)
                        duration = "0";
                } catch (Exception e) {
                    ChatUtils.logException(e);
                }
                // With no readable duration the label shows "0:00", and the bar is locked because
                // there is nothing to play yet.
                durationView.setText(formatDuration(duration));
                setSeekBarTouchEnabled(false);

                // A failed message, or one whose upload is no longer running, gets the retry icon;
                // otherwise an upload is in progress and the cancel icon with a spinner is shown.
                if (message.getStatus() == ChatContracts.MessageStatus.FAILURE.getValue() || !AttachmentDownloader.getInstance().isUploading(attachment.getUrl())) {

                    retryLayout.setVisibility(View.VISIBLE);

                    downloadLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.GONE);
                    actionIcon.setImageResource(DimenIds.retry);
                    retryLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry is only allowed when chat is non-null and has not ended.
                            if (chat != null && chat.getStatus() != ChatRecords.ENDED) {
                                // The status is saved as SENDING and a refresh broadcast goes out
                                // before the upload starts, so the list redraws this row in its
                                // in-progress state.
                                message.setStatus(ChatContracts.MessageStatus.SENDING.getValue());
                                ArticleProvider.INSTANCE.saveMessage(v.getContext().getContentResolver(), message);
                                Intent refreshIntent = new Intent("receivelivechat");
                                refreshIntent.putExtra("message", "refreshchat");
                                refreshIntent.putExtra("chid", message.getChatId());
                                LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(refreshIntent);
                                // The last argument is true only when the file name starts with
                                // the prefix shown.
                                AttachmentDownloader.getInstance().upload
                                        (
                                                chat,
                                                attachment.getUrl(),
                                                message,
                                                attachment.getFileName().startsWith("log_")
                                        );
                            }
                        }
                    });
                } else {
                    retryLayout.setVisibility(View.VISIBLE);
                    downloadLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);

                    if (incoming)
                        actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.cancel, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconIncoming)));
                    else
                        actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.cancel, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconOutgoing)));

                    // The spinner stays indeterminate until the first progress report, which stops
                    // the animation and switches it to a determinate value.
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }

                    AttachmentDownloader.getInstance().addProgressListener(message, attachment.getUrl(), new ProgressCallback() {
                        @Override
                        public void onProgress(int progress, int max) {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            // -1 means the holder has no adapter position, so updates are dropped
                            // once the row is detached or the activity is no longer active.
                            if (activity != null && ChatUtils.isActive(activity) && getAdapterPosition() != -1) {
                                if (progressView.isIndeterminate()) {
                                    progressView.stopAnimation();
                                    progressView.setIndeterminate(false);
                                }
                                progressView.setProgress(progress);
                            }
                        }
                    });

                    retryLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // After cancelling, rebinding re-runs the checks, so the row moves to
                            // the retry state once isUploading reports false.
                            AttachmentDownloader.getInstance().cancelUpload(attachment.getUrl());
                            bindMessage(chat, message, allowAction);
                        }
                    });
                }

                return;
            } else {
                return;
            }
        }

        // The cache name combines the attachment file name and message id, so equal file names in
        // different messages do not collide.
        File cachedFile = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName(attachment.getFileName(), message.getMessageId()));

        // File.length() is 0 for a missing file, so both a missing and a partly written file take
        // the download path. Example: size 40000 and a cached length of 12000 show the file size
        // and a download or progress control.
        if (cachedFile.length() < attachment.getSize()) {
            durationView.setText(ChatUtils.formatFileSize(attachment.getSize() + ""));
            setSeekBarTouchEnabled(false);

            // No transfer running for this URL: show the download button and clear the retry click
            // so only the download area reacts.
            if (!ChatDownloadManager.getInstance().isDownloading(url)) {
                retryLayout.setVisibility(View.GONE);
                downloadLayout.setVisibility(View.VISIBLE);

                thumbnailView.setImageDrawable(getDownloadDrawable());
                retryLayout.setOnClickListener(null);
                downloadLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After starting the download the row shows the progress views at once,
                        // then rebinds; the rebind re-runs the checks and shows the cancel state
                        // if the manager now reports the URL as downloading.
                        ChatDownloadManager.getInstance().download
                                (
                                        url,
                                        FileStorage.INSTANCE.getFileName(attachment.getFileName(), message.getMessageId()),
                                        attachment.getSize(), null
                                );
                        retryLayout.setVisibility(View.VISIBLE);
                        downloadLayout.setVisibility(View.GONE);
                        progressView.setVisibility(View.VISIBLE);
                        bindMessage(chat, message, allowAction);
                    }
                });
            } else {
                retryLayout.setVisibility(View.VISIBLE);
                downloadLayout.setVisibility(View.GONE);
                if (incoming)
                    actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.cancel, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconIncoming)));
                else
                    actionIcon.setImageDrawable(ChatUtils.getTintedDrawable(actionIcon.getContext(), DimenIds.cancel, ColorUtils.getColor(actionIcon.getContext(), DrawableIds.iconOutgoing)));
                progressView.setVisibility(View.VISIBLE);
                if (!progressView.isIndeterminate()) {
                    progressView.setIndeterminate(true);
                }
                // Registers progress for this URL; every callback checks the activity, the adapter
                // position and that the row is still bound to the same URL before touching views.
                ChatDownloadManager.getInstance().addListener(url, new TransferListener() {
                    @Override
                    public void onProgress(int progress, int max) {
                        ChatActivity activity = (ChatActivity) itemView.getContext();
                        if (activity != null && ChatUtils.isActive(activity) && getAdapterPosition() != -1 && url.equals(boundUrl)) {
                            if (progressView.isIndeterminate()) {
                                progressView.stopAnimation();
                                progressView.setIndeterminate(false);
                            }
                            progressView.setProgress(progress);
                        }
                    }

                    @Override
                    public void onComplete() {
                        ChatActivity activity = (ChatActivity) itemView.getContext();
                        if (activity != null && ChatUtils.isActive(activity) && getAdapterPosition() != -1 && url.equals(boundUrl)) {
                            // A finished download rebinds so the length check passes and the row
                            // moves to playback; a failure rebinds back to the download button.
                            bindMessage(chat, message, allowAction);
                        }
                    }

                    @Override
                    public void onFailure() {
                        ChatActivity activity = (ChatActivity) itemView.getContext();
                        if (activity != null && ChatUtils.isActive(activity) && getAdapterPosition() != -1 && url.equals(boundUrl)) {
                            bindMessage(chat, message, allowAction);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                retryLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel stops the transfer and rebinds, so onCancel has nothing to do.
                        ChatDownloadManager.getInstance().cancelDownload(url);
                        bindMessage(chat, message, allowAction);
                    }
                });
                downloadLayout.setOnClickListener(null);
            }

            return;
        }

        // From here the file is fully cached: the download area becomes the play control and the
        // bar can be dragged.
        retryLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        setSeekBarTouchEnabled(true);
        // While AudioPlayer reports this URL as playing the thumbnail shows the play drawable,
        // otherwise the pause drawable; the progress listener below uses the same mapping.
        if (AudioPlayer.isPlaying(url))
            thumbnailView.setImageDrawable(getPlayDrawable());
        else
            thumbnailView.setImageDrawable(getPauseDrawable());

        String duration = "0";
        try {
            duration = getMediaDuration(cachedFile);
            if (duration == null)
                duration = "0";
        } catch (Exception e) {
            ChatUtils.logException(e);
        }

        // The bar's range is the clip length in milliseconds; unknown length gives a range of 0.
        seekBar.setMax(Integer.parseInt(duration));

        // A saved position in milliseconds restores both bar and label. Example: 65000 shows
        // "1:05"; with 0 saved the label shows the full duration instead.
        int cachedProgress = ProgressTracker.getProgress(url);
        seekBar.setProgress(0);
        if (cachedProgress != 0) {
            seekBar.setProgress(cachedProgress);
            durationView.setText(formatDuration(cachedProgress + ""));
        } else {
            durationView.setText(formatDuration(duration));
        }

        // A final copy so the anonymous listeners below can show the full length when the position
        // returns to 0.
        final String totalDuration = duration;

        // One listener per URL; a later bind of the same URL replaces it, so updates reach the row
        // that shows that URL.
        ProgressTracker.setListener(url, new ProgressTracker.ProgressListener() {
            @Override
            public void onProgress(int progress, boolean isComplete) {
                ChatActivity activity = (ChatActivity) itemView.getContext();
                if (activity != null && ChatUtils.isActive(activity) && getAdapterPosition() != -1 && url.equals(boundUrl)) {
                    seekBar.setProgress(progress);

                    if (progress != 0)
                        durationView.setText(formatDuration(progress + ""));
                    else
                        durationView.setText(formatDuration(totalDuration));

                    // isComplete switches the icon to pause; any other update shows play.
                    if (isComplete)
                        thumbnailView.setImageDrawable(getPauseDrawable());
                    else
                        thumbnailView.setImageDrawable(getPlayDrawable());
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are handled here; setProgress calls from the code above
                // are ignored, so playback is not restarted by its own updates.
                if (fromUser) {
                    ProgressTracker.setProgress(url, progress);
                    if (progress != 0)
                        durationView.setText(formatDuration(progress + ""));
                    else
                        durationView.setText(formatDuration(totalDuration));
                    // If this clip is playing, playback restarts from the dragged position; if it
                    // is not, only the saved position changes and is used on the next tap.
                    if (AudioPlayer.isPlaying(url))
                        AudioPlayer.play(url, Uri.fromFile(cachedFile), progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        retryLayout.setOnClickListener(null);
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before acting on this clip, a different URL that AudioPlayer reports as current
                // gets its listener called with isComplete true, so its row shows the pause icon,
                // and its position is stored again.
                String currentlyPlaying = AudioPlayer.getCurrentUrl();
                if (currentlyPlaying != null && !currentlyPlaying.equals(url)) {
                    ProgressTracker.ProgressListener playingListener;

                    playingListener = ProgressTracker.getListener(currentlyPlaying);

                    if (playingListener != null) {
                        playingListener.onProgress(ProgressTracker.getProgress(currentlyPlaying), true);
                        ProgressTracker.setProgress(currentlyPlaying, ProgressTracker.getProgress(currentlyPlaying));
                    }

                }

                // A playing clip is passed -1 instead of a position; otherwise playback starts
                // from the bar's current position.
                if (AudioPlayer.isPlaying(url)) {
                    thumbnailView.setImageDrawable(getPauseDrawable());
                    AudioPlayer.play(url, Uri.fromFile(cachedFile), -1);
                } else {
                    thumbnailView.setImageDrawable(getPlayDrawable());
                    AudioPlayer.play(url, Uri.fromFile(cachedFile), seekBar.getProgress());
                }

            }
        });
    }

}
