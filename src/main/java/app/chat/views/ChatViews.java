/*
 * Holds the chat window's views in one place. The constructor looks up each view by id from the
 * given root once and stores it in a final field, and each getter returns that stored view. Every
 * caller therefore shares the same view objects, so a change one caller makes to a view is seen by
 * all the others. The class itself reads no view state and sets no view property.
 */
package app.chat.views;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.IdRes;

/**
 * The views of the chat window (LayoutRes.chatFragment), looked up once from its root.
 */
public class ChatViews {
    /**
     * Each field is final and set only in the constructor, so it holds one view for this object's
     * whole life. A field stays null when the root has no view with its id.
     */
    private final View attachButton;
    private final ImageView attachImage;
    private final View brandingButton;
    private final View brandingLayout;
    private final View buttonLayout;
    private final View container;
    private final View contentView;
    private final View countdownContainer;
    private final View countdownLayout;
    /**
     * Views that callers need text, images or adapters from are typed as TextView, EditText,
     * ImageView or RecyclerView. The rest are plain Views, which expose only View methods.
     */
    private final TextView countdownText;
    private final View divider;
    private final TextView hintView;
    private final View inputLayout;
    private final View loadingView;
    private final EditText messageInput;
    private final RecyclerView messageList;
    private final View micButton;
    private final View networkBanner;
    private final TextView recordTimer;
    private final View recordingHint;
    private final ImageView recordingIcon;
    private final View recordingLayout;
    private final View reopenButton;
    private final View reopenLayout;
    private final View sendButton;
    private final ImageView sendIcon;
    private final View slideLayout;
    private final TextView statusText;
    private final View transferButton;
    private final View transferCard;
    private final TextView transferSubtitle;
    private final TextView transferTitle;
    private final View voiceLayout;
    private final View voiceView;

    /**
     * findViewById searches root and all its descendants, so root must already hold the inflated
     * chat window when this runs. Each lookup is cast to its field's type, so a view of another
     * class under one of these ids throws ClassCastException here rather than later.
     */
    public ChatViews(View root) {
        attachButton = root.findViewById(IdRes.attachButton);
        attachImage = root.findViewById(IdRes.attachImage);
        brandingButton = root.findViewById(IdRes.brandingButton);
        brandingLayout = root.findViewById(IdRes.brandingLayout);
        buttonLayout = root.findViewById(IdRes.buttonLayout);
        container = root.findViewById(IdRes.container);
        contentView = root.findViewById(IdRes.contentView);
        countdownContainer = root.findViewById(IdRes.countdownContainer);
        countdownLayout = root.findViewById(IdRes.countdownLayout);
        countdownText = root.findViewById(IdRes.countdownText);
        divider = root.findViewById(IdRes.divider);
        hintView = root.findViewById(IdRes.hintView);
        inputLayout = root.findViewById(IdRes.inputLayout);
        loadingView = root.findViewById(IdRes.loadingView);
        // The view under this id must be an EditText or a subclass of it.
        messageInput = root.findViewById(IdRes.messageInput);
        // The list's adapter and layout manager are not set here; a RecyclerView shows no items
        // until both are set.
        messageList = root.findViewById(IdRes.messageList);
        micButton = root.findViewById(IdRes.micButton);
        networkBanner = root.findViewById(IdRes.networkBanner);
        recordTimer = root.findViewById(IdRes.recordTimer);
        recordingHint = root.findViewById(IdRes.recordingHint);
        recordingIcon = root.findViewById(IdRes.recordingIcon);
        recordingLayout = root.findViewById(IdRes.recordingLayout);
        reopenButton = root.findViewById(IdRes.reopenButton);
        reopenLayout = root.findViewById(IdRes.reopenLayout);
        sendButton = root.findViewById(IdRes.sendButton);
        sendIcon = root.findViewById(IdRes.sendIcon);
        slideLayout = root.findViewById(IdRes.slideLayout);
        statusText = root.findViewById(IdRes.statusText);
        transferButton = root.findViewById(IdRes.transferButton);
        transferCard = root.findViewById(IdRes.transferCard);
        transferSubtitle = root.findViewById(IdRes.transferSubtitle);
        transferTitle = root.findViewById(IdRes.transferTitle);
        voiceLayout = root.findViewById(IdRes.voiceLayout);
        voiceView = root.findViewById(IdRes.voiceView);
    }

    /**
     * Each getter returns its field as it is, without a new lookup. A view replaced in the tree
     * after construction is not picked up, and a field that was never found comes back as null.
     */
    public View getAttachButton() {
        return attachButton;
    }

    public ImageView getAttachImage() {
        return attachImage;
    }

    public View getBrandingButton() {
        return brandingButton;
    }

    public View getBrandingLayout() {
        return brandingLayout;
    }

    public View getButtonLayout() {
        return buttonLayout;
    }

    public View getContainer() {
        return container;
    }

    public View getContentView() {
        return contentView;
    }

    public View getCountdownContainer() {
        return countdownContainer;
    }

    public View getCountdownLayout() {
        return countdownLayout;
    }

    public TextView getCountdownText() {
        return countdownText;
    }

    public View getDivider() {
        return divider;
    }

    public TextView getHintView() {
        return hintView;
    }

    public View getInputLayout() {
        return inputLayout;
    }

    public View getLoadingView() {
        return loadingView;
    }

    public EditText getMessageInput() {
        return messageInput;
    }

    /**
     * The same RecyclerView is returned on every call, so an adapter one caller sets is the one
     * every other caller sees.
     */
    public RecyclerView getMessageList() {
        return messageList;
    }

    public View getMicButton() {
        return micButton;
    }

    public View getNetworkBanner() {
        return networkBanner;
    }

    public TextView getRecordTimer() {
        return recordTimer;
    }

    public View getRecordingHint() {
        return recordingHint;
    }

    public ImageView getRecordingIcon() {
        return recordingIcon;
    }

    public View getRecordingLayout() {
        return recordingLayout;
    }

    public View getReopenButton() {
        return reopenButton;
    }

    public View getReopenLayout() {
        return reopenLayout;
    }

    public View getSendButton() {
        return sendButton;
    }

    public ImageView getSendIcon() {
        return sendIcon;
    }

    public View getSlideLayout() {
        return slideLayout;
    }

    /**
     * Typed as TextView, so callers can set the status text directly; like every other getter
     * here, it returns the view found at construction.
     */
    public TextView getStatusText() {
        return statusText;
    }

    public View getTransferButton() {
        return transferButton;
    }

    public View getTransferCard() {
        return transferCard;
    }

    public TextView getTransferSubtitle() {
        return transferSubtitle;
    }

    public TextView getTransferTitle() {
        return transferTitle;
    }

    public View getVoiceLayout() {
        return voiceLayout;
    }

    /**
     * The last of the plain-View getters: it returns the view itself, and callers can use only the
     * View methods on it.
     */
    public View getVoiceView() {
        return voiceView;
    }
}
