/*
 * Draws a file attachment bubble and runs its open, download, upload-cancel and retry actions. The
 * constructor fixes the bubble width and the colors for the message direction once. bindMessage
 * resets the caption and some click handlers, then branches on message status. Sent or delivered
 * messages either open the local file, when its length has reached the attachment size, or
 * download it through ChatDownloadManager, keyed by a built download URL. Sending or failed
 * messages show upload progress through AttachmentDownloader, or a retry button. Download
 * completion and failure, as well as the cancel and download taps, call bindMessage again, which
 * rereads the file and transfer state to redraw the row.
 */
package app.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zoho.livechat.android.provider.ArticleProvider;
import com.zoho.livechat.android.provider.ChatContracts.MessageStatus;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;

import app.articles.AttachmentDownloader;
import app.articles.ChatDownloadManager;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.FileStorage;
import app.chat.display.ChatDisplay;
import app.chat.listeners.ActionHandler;
import app.chat.listeners.ProgressCallback;
import app.chat.listeners.TransferListener;
import app.chat.messaging.ChatRecords;
import app.models.Attachment;
import app.models.Chat;
import app.models.ChatMessage;
import broadcast.LocalBroadcasts;
import app.config.ApiConfig;
import app.resources.AppContext;
import app.resources.AttrRes;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.StringRes;
import app.utils.UiUtils;

import java.io.File;
import java.net.URLEncoder;

/**
 * Viewholder for showing file attachment message.
 * Defines view and actions associated with it.
 */
public class AttachmentViewHolder extends ChatViewHolder {

    private LinearLayout container;
    private RelativeLayout clickLayout;
    private ImageView iconView, actionIcon;
    private TextView nameView, sizeView, extensionView, captionView;
    private RelativeLayout downloadLayout, openLayout;
    private CircularProgressView progressView;
    /**
     * Opens a finished file; it may be null, so every tap checks it before use.
     */
    private ActionHandler attachmentListener;
    private View divider;
    // The attachment URL of the message bound last: download callbacks of another attachment leave
    // this row alone, as the row may have been recycled for another message.
    private String boundUrl;

    /**
     * Colors are chosen here rather than in bindMessage because a holder's direction is fixed when
     * it is created.
     */
    public AttachmentViewHolder(final View convertView, boolean isIncoming, final ActionHandler attachmentListener) {
        super(convertView, isIncoming);

        this.attachmentListener = attachmentListener;
        container = convertView.findViewById(IdRes.attachment_container);
        // Every attachment bubble takes the full chip width, whatever the file name length.
        container.setLayoutParams(new RelativeLayout.LayoutParams(getChipMaxWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
        iconView = convertView.findViewById(IdRes.attachment_icon);
        nameView = convertView.findViewById(IdRes.attachment_name);
        nameView.setTypeface(UiUtils.getMediumTypeface());
        sizeView = convertView.findViewById(IdRes.attachment_size);
        sizeView.setTypeface(UiUtils.getRegularTypeface());
        downloadLayout = convertView.findViewById(IdRes.attachment_download_layout);
        openLayout = convertView.findViewById(IdRes.attachment_open_layout);
        actionIcon = convertView.findViewById(IdRes.attachment_action_icon);
        progressView = convertView.findViewById(IdRes.attachment_progress);
        clickLayout = convertView.findViewById(IdRes.attachment_click_layout);
        extensionView = convertView.findViewById(IdRes.attachment_extension);
        extensionView.setTypeface(UiUtils.getRegularTypeface());
        divider = convertView.findViewById(IdRes.attachment_divider);
        captionView = convertView.findViewById(IdRes.attachment_caption);
        captionView.setTypeface(UiUtils.getRegularTypeface());
        captionView.setTextColor(ColorUtils.resolveColor(captionView.getContext(), android.R.attr.textColorPrimary));
        // Incoming and outgoing rows read matching attribute sets; the generic file icon is tinted
        // with the same color as the action icon and the progress ring.
        if (isIncoming) {
            nameView.setTextColor(ColorUtils.resolveColor(nameView.getContext(), AttrRes.attachmentNameColorIncoming));
            sizeView.setTextColor(ColorUtils.resolveColor(nameView.getContext(), AttrRes.attachmentSizeColorIncoming));
            extensionView.setTextColor(ColorUtils.resolveColor(nameView.getContext(), AttrRes.attachmentExtensionColorIncoming));
            divider.setBackground(ColorUtils.createDrawable(1, ColorUtils.resolveColor(nameView.getContext(), AttrRes.attachmentDividerColorIncoming)));
            downloadLayout.setBackground(ColorUtils.createDrawable(1, ColorUtils.resolveColor(downloadLayout.getContext(), AttrRes.attachmentActionBackgroundColorIncoming)));
            actionIcon.setColorFilter(ColorUtils.resolveColor(actionIcon.getContext(), AttrRes.attachmentActionIconColorIncoming));
            progressView.setColor(ColorUtils.resolveColor(progressView.getContext(), AttrRes.attachmentActionIconColorIncoming));
            iconView.setImageDrawable(ChatUtils.getTintedDrawable(iconView.getContext(), DrawableRes.ic_file, ColorUtils.resolveColor(iconView.getContext(), AttrRes.attachmentActionIconColorIncoming)));
            openLayout.setBackground(ColorUtils.createDrawable(1, ColorUtils.resolveColor(openLayout.getContext(), AttrRes.attachmentActionBackgroundColorIncoming)));
            clickLayout.setBackgroundColor(ColorUtils.resolveColor(clickLayout.getContext(), AttrRes.attachmentBubbleColorIncoming));

            container.setBackground(ColorUtils.createDrawable(1, ColorUtils.resolveColor(container.getContext(), AttrRes.attachmentBubbleColorIncoming)));
        } else {
            nameView.setTextColor(ColorUtils.resolveColor(nameView.getContext(), AttrRes.attachmentNameColorOutgoing));
            sizeView.setTextColor(ColorUtils.resolveColor(nameView.getContext(), AttrRes.attachmentSizeColorOutgoing));
            extensionView.setTextColor(ColorUtils.resolveColor(nameView.getContext(), AttrRes.attachmentExtensionColorOutgoing));
            divider.setBackground(ColorUtils.createDrawable(1, ColorUtils.resolveColor(nameView.getContext(), AttrRes.attachmentDividerColorOutgoing)));
            downloadLayout.setBackground(ColorUtils.createDrawable(1, ColorUtils.resolveColor(downloadLayout.getContext(), AttrRes.attachmentActionBackgroundColorOutgoing)));
            actionIcon.setColorFilter(ColorUtils.resolveColor(actionIcon.getContext(), AttrRes.attachmentActionIconColorOutgoing));
            progressView.setColor(ColorUtils.resolveColor(progressView.getContext(), AttrRes.attachmentActionIconColorOutgoing));
            iconView.setImageDrawable(ChatUtils.getTintedDrawable(iconView.getContext(), DrawableRes.ic_file, ColorUtils.resolveColor(iconView.getContext(), AttrRes.attachmentActionIconColorOutgoing)));
            openLayout.setBackground(ColorUtils.createDrawable(1, ColorUtils.resolveColor(openLayout.getContext(), AttrRes.attachmentActionBackgroundColorOutgoing)));
            clickLayout.setBackgroundColor(ColorUtils.resolveColor(clickLayout.getContext(), AttrRes.attachmentBubbleColorOutgoing));

            container.setBackground(ColorUtils.createDrawable(1, ColorUtils.resolveColor(container.getContext(), AttrRes.attachmentBubbleColorOutgoing)));
        }
        // Caption background and link handling are the same for both directions.
        captionView.setBackgroundColor(ColorUtils.resolveColor(captionView.getContext(), AttrRes.attachmentCaptionBackgroundColor));
        enableLinks(captionView);
    }

    /**
     * Retrieve extension of the file.
     *
     * @param ctx Context to get default extension
     * @param name Name of the file
     * @return Extension of the file
     */
    private String getFileExtension(Context ctx, String name) {
        String extension = null;

        try {
            // A dot at index 0 is treated as no extension. For example, "report.pdf" gives "pdf",
            // while ".profile" and "notes" fall to the default.
            if (name.lastIndexOf(".") != -1 && name.lastIndexOf(".") != 0) {
                extension = name.substring(name.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        // Covers both a missing dot and a trailing dot: "file." yields an empty substring, so the
        // default string is used.
        return TextUtils.isEmpty(extension) ? ctx.getString(StringRes.default_file_extension) : extension;
    }

    /**
     * Build download URL with URL, name and size of the file.
     *
     * @param chat Chat instance to which this message belong
     * @param attachment Attachment object of the message
     * @return Download URL
     */
    private String buildDownloadUrl(Chat chat, Attachment attachment) {
        // Example: for a file named "my file.pdf", the result ends with "/download?url=<attachment
        // url>&file_size=<size>&file_name=my+file.pdf". The url and the name are URL-encoded. If
        // encoding the name throws, file_name is left off.
        String downloadUrl = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", ChatUtils.getPortalName(), chat.getConversationId());
        // Uri.encode escapes the attachment URL so its own "?" and "&" do not split this query.
        downloadUrl += "?url="+Uri.encode(attachment.getUrl());
        // The size is appended as a plain number, without encoding.
        downloadUrl += "&file_size="+attachment.getSize();
        try {
            // URLEncoder turns spaces into "+" and escapes the other reserved characters.
            downloadUrl += "&file_name="+URLEncoder.encode(attachment.getName(), "UTF-8");
        } catch (Exception e) {
            ChatUtils.logException(e);
        }
        return downloadUrl;
    }

    @Override
    public void bindMessage(final Chat chat, final ChatMessage message, boolean allowAction) {
        super.bindMessage(chat, message, allowAction);
        captionView.setVisibility(View.GONE);
        // Click handlers left by an earlier message are dropped too; each branch below sets the
        // ones its status needs. An icon without a handler lets taps through to its layout.
        actionIcon.setOnClickListener(null);
        actionIcon.setClickable(false);
        downloadLayout.setOnClickListener(null);
        final Attachment attachment = message.getAttachment();
        // Recorded before any listener is attached, so download callbacks compare against the
        // message this row now shows.
        boundUrl = attachment.getUrl();
        nameView.setText(attachment.getName());
        // The byte count is passed to the formatter as a string.
        sizeView.setText(ChatUtils.formatFileSize(""+attachment.getSize()));
        extensionView.setText(getFileExtension(extensionView.getContext(), attachment.getName()));

        // Only these two statuses can offer open or download; the SENDING and FAILURE branch below
        // handles uploads, and any other status skips both branches.
        if (message.getStatus() == MessageStatus.DELIVERED.getValue() || message.getStatus() == MessageStatus.SENT.getValue()) {
            if (attachment.getCaption() != null) {
                // The caption shows only for a sent or delivered message whose caption is
                // non-null; otherwise it stays hidden from the reset above.
                captionView.setVisibility(View.VISIBLE);
                ChatDisplay.setFormattedText(captionView, attachment.getCaption(), incoming);
            }
            // The local copy is found by a name built from the attachment name and the message id,
            // so two messages with the same file name keep separate copies.
            final File file = FileStorage.INSTANCE.getFile(FileStorage.INSTANCE.getFileName(attachment.getName(), message.getMessageId()));
            // File.length() is 0 for a missing file, so a missing file goes to the download path
            // unless the attachment size is 0. A partial file shorter than the size also goes
            // there.
            if (file.length() >= attachment.getSize()) {
                downloadLayout.setVisibility(View.GONE);
                openLayout.setVisibility(View.VISIBLE);
                actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(DrawableRes.ic_file_open));
                // A tap on the bubble opens the local file.
                clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (attachmentListener != null) {
                            attachmentListener.openFile(file);
                        }
                    }
                });
            } else {
                // The same URL is used to query, start and cancel the download, so all three refer
                // to one transfer.
                final String url = buildDownloadUrl(chat, attachment);
                downloadLayout.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                // While a transfer for this URL is active, the row shows a cancel icon and an
                // indeterminate ring until the first progress value arrives.
                if (ChatDownloadManager.getInstance().isDownloading(url)) {
                    actionIcon.setImageResource(DrawableRes.ic_cancel);
                    progressView.setVisibility(View.VISIBLE);
                    if (!progressView.isIndeterminate())
                        progressView.setIndeterminate(true);
                    // A listener is attached on each bind that finds the download running, so a
                    // rebound row keeps receiving updates.
                    ChatDownloadManager.getInstance().addListener(url, new TransferListener() {
                        @Override
                        public void onProgress(int percentage, int timeRemaining) {
                            // The row's context must be a ChatActivity, or this cast throws.
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity)) {
                                // Updates apply only while the activity is alive and the adapter
                                // position is not -1, so callbacks that arrive after the screen closes leave the
                                // views untouched.
                                if (getAdapterPosition() != -1 && attachment.getUrl().equals(boundUrl)) {
                                    if (progressView.isIndeterminate()) {
                                        progressView.stopAnimation();
                                        // The ring switches from spinning to a percentage once, on
                                        // the first progress value.
                                        progressView.setIndeterminate(false);
                                    }
                                    progressView.setProgress(percentage);
                                }
                            }
                        }

                        @Override
                        public void onComplete() {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity)) {
                                // Same guards as onProgress. Rebinding redraws the row either as
                                // openable, once the file is complete, or as downloadable again.
                                if (getAdapterPosition() != -1 && attachment.getUrl().equals(boundUrl)) {
                                    bindMessage(chat, message, allowAction);
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            ChatActivity activity = (ChatActivity) itemView.getContext();
                            if (activity != null && ChatUtils.isActivityAlive(activity)) {
                                // On failure, the rebind finds no active transfer and no complete
                                // file, so the download button returns.
                                if (getAdapterPosition() != -1 && attachment.getUrl().equals(boundUrl)) {
                                    bindMessage(chat, message, allowAction);
                                }
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // After cancelling, rebinding rereads isDownloading and redraws the
                            // row from the current transfer state.
                            ChatDownloadManager.getInstance().cancelDownload(url);
                            bindMessage(chat, message, allowAction);
                        }
                    });
                    // Bubble taps are disabled while the transfer runs, so they cannot start a
                    // second download of the same URL.
                    clickLayout.setOnClickListener(null);
                } else {
                    actionIcon.setImageResource(DrawableRes.ic_download);
                    progressView.setVisibility(View.GONE);
                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The file is saved under the same name that is checked above, so a
                            // finished download is later found as openable.
                            ChatDownloadManager.getInstance().download(url, FileStorage.INSTANCE.getFileName(attachment.getName(), message.getMessageId()), attachment.getSize(), null);
                            actionIcon.setImageResource(DrawableRes.ic_cancel);
                            // Rebinding right away lets the row see the new transfer through
                            // isDownloading and attach a progress listener.
                            bindMessage(chat, message, allowAction);
                        }
                    });
                    // Tapping anywhere on the bubble starts the same download as the download
                    // button.
                    clickLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChatDownloadManager.getInstance().download(url, FileStorage.INSTANCE.getFileName(attachment.getName(), message.getMessageId()), attachment.getSize(), null);
                            actionIcon.setImageResource(DrawableRes.ic_cancel);
                            bindMessage(chat, message, allowAction);
                        }
                    });
                }
            }
        } else if (message.getStatus() == MessageStatus.SENDING.getValue() || message.getStatus() == MessageStatus.FAILURE.getValue()) {
            // Bubble taps do nothing while sending or after a failure; only the action icon
            // reacts.
            clickLayout.setOnClickListener(null);
            downloadLayout.setVisibility(View.VISIBLE);
            openLayout.setVisibility(View.GONE);
            // A FAILURE message always gets the retry button, even if an upload for its URL is
            // still tracked.
            if (message.getStatus() != MessageStatus.FAILURE.getValue() && AttachmentDownloader.getInstance().isUploading(attachment.getUrl())) {
                actionIcon.setImageResource(DrawableRes.ic_cancel);
                progressView.setVisibility(View.VISIBLE);
                openLayout.setVisibility(View.GONE);
                if (!progressView.isIndeterminate())
                    progressView.setIndeterminate(true);
                // Upload progress is registered for this message and its attachment URL; the ring
                // switches to percentages on the first value, as for downloads.
                AttachmentDownloader.getInstance().addProgressListener(message, attachment.getUrl(), new ProgressCallback() {
                    @Override
                    public void onProgress(int percentage, int timeRemaining) {
                        ChatActivity activity = (ChatActivity) itemView.getContext();
                        if (activity != null && ChatUtils.isActivityAlive(activity)) {
                            if (getAdapterPosition() != -1) {
                                if (progressView.isIndeterminate()) {
                                    progressView.stopAnimation();
                                    progressView.setIndeterminate(false);
                                }
                                progressView.setProgress(percentage);
                            }
                        }
                    }
                });
                // The icon itself takes the cancel tap here, unlike the download branch.
                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // After cancelling, rebinding redraws the row from the current upload
                        // state.
                        AttachmentDownloader.getInstance().cancelUpload(attachment.getUrl());
                        bindMessage(chat, message, allowAction);
                    }
                });
            } else {
                // Shown for a failed message, or for a sending one whose upload is not tracked.
                actionIcon.setImageResource(DrawableRes.ic_retry);
                progressView.setVisibility(View.GONE);
                actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry runs only when the chat exists and has not ended. The
                        // message is marked SENDING and persisted, and a refresh for its chat is
                        // broadcast, before the upload starts. Names starting with "log_" are
                        // passed as the last upload argument.
                        if (chat != null && chat.getStatus() != ChatRecords.ENDED) {
                            message.setStatus(MessageStatus.SENDING.getValue());
                            ArticleProvider.INSTANCE.saveMessage(view.getContext().getContentResolver(), message);
                            Intent messageIntent = new Intent("receivelivechat");
                            messageIntent.putExtra("message", "refreshchat");
                            messageIntent.putExtra("chid", message.getChatId());
                            LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(messageIntent);
                            AttachmentDownloader.getInstance().upload(chat, attachment.getUrl(), message, attachment.getName().startsWith("log_"));
                        }
                    }
                });
            }
        }
    }
}
