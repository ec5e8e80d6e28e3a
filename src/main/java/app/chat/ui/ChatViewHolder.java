/*
 * Binds one chat message into a reusable list row, with the incoming or outgoing layout fixed when
 * the holder is built. The constructor looks up every child view once. bindMessage then hides the
 * optional sections, sets margins, text, avatar, delivery status and timestamp, and for incoming
 * messages with an action adds a skip card, agent options or chips. Options appear either as
 * inflated views in a wrapping FlowLayout or as a horizontal RecyclerView fed by one of the three
 * inner adapters, depending on the theme's layout orientation. Every tap goes to the
 * ChatActionListener given to setListener; setBottomMargin and setAvatarVisibility must be called
 * before bindMessage to take effect on that bind.
 */
package app.chat.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.ui.customviews.FlowLayout;

import app.articles.CardMapper;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.DialogFactory;
import app.articles.MovementUtils;
import app.chat.listeners.ChatActionListener;
import app.chat.messaging.ChatRecords;
import app.config.ApiConfig;
import app.emoji.EmojiManager;
import app.images.ImageLoader;
import app.models.AgentInfo;
import app.models.Chat;
import app.models.ChatMessage;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.utils.DrawableUtils;
import app.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

/**
 * One instance is recycled across many messages, so each bind must reset whatever a previous
 * message turned on, which is why bindMessage starts by hiding every optional section.
 */
public class ChatViewHolder extends RecyclerView.ViewHolder {
    /**
     * May be null; every click handler checks it at click time, so taps do nothing until
     * setListener is called and a later setListener also applies to chips already shown.
     */
    private ChatActionListener listener;
    /**
     * Fixed for the life of the holder and decides which half of bindMessage runs.
     */
    boolean incoming;
    private TextView timeText;
    private TextView actionLabel;
    private TextView messageText;
    private TextView statusText;
    private ImageView statusIcon;
    private ImageView avatar;
    private ImageView attachmentImage;
    private LinearLayout timeContainer;
    private LinearLayout messageLayout;
    private RelativeLayout bubbleContainer;
    private RelativeLayout avatarLayout;
    private FlowLayout chipsLayout;
    private RecyclerView optionsList;
    private CardView actionCard;
    private LinearLayout actionLayout;
    private LinearLayout statusLayout;
    private RelativeLayout actionContainer;
    private RelativeLayout imageLayout;
    /**
     * Only stored and read back through isSelected; nothing here changes the views because of it.
     */
    private boolean selected;
    /**
     * Read at the start of each bindMessage as the bubble's bottom margin; stays 0 until
     * setBottomMargin is called.
     */
    private int bottomMargin;
    /**
     * Created once and handed to optionsList in each horizontal branch, so every horizontal option
     * list in this row uses the same manager instance.
     */
    private LinearLayoutManager layoutManager;

    ChatViewHolder(View itemView, boolean incoming) {
        super(itemView);
        this.incoming = incoming;
        View v = itemView;

        bubbleContainer = v.findViewById(IdRes.bubbleContainer);
        avatar = v.findViewById(IdRes.avatar);
        avatarLayout = v.findViewById(IdRes.avatarLayout);

        timeContainer = v.findViewById(IdRes.timeContainer);
        timeText = v.findViewById(IdRes.timeText);
        // Typefaces are applied once here rather than per bind because the same views are reused
        // for every message.
        timeText.setTypeface(UiUtils.getTypeface());

        messageLayout = v.findViewById(IdRes.messageLayout);
        messageText = v.findViewById(IdRes.messageText);
        messageText.setTypeface(UiUtils.getTypeface());

        optionsList = v.findViewById(IdRes.optionsList);
        // Horizontal and not reversed, so options run start to end in list order.
        layoutManager = new LinearLayoutManager(v.getContext(), LinearLayoutManager.HORIZONTAL, false);

        chipsLayout = v.findViewById(IdRes.chipsLayout);
        // Replaces the chips layout's params with full width so chips can wrap across the whole
        // row, and keeps 15dp of space below them.
        LinearLayout.LayoutParams chipsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chipsParams.setMargins(0, 0, 0, UiUtils.dpToPx(15));
        chipsLayout.setLayoutParams(chipsParams);

        actionCard = v.findViewById(IdRes.actionCard);
        actionLayout = v.findViewById(IdRes.actionLayout);
        actionContainer = v.findViewById(IdRes.actionContainer);
        actionLabel = v.findViewById(IdRes.actionLabel);
        actionLabel.setTypeface(UiUtils.getTypeface());

        imageLayout = v.findViewById(IdRes.imageLayout);
        attachmentImage = v.findViewById(IdRes.attachmentImage);

        statusLayout = v.findViewById(IdRes.statusLayout);
        statusText = v.findViewById(IdRes.statusText);
        statusText.setTypeface(UiUtils.getTypeface());
        statusIcon = v.findViewById(IdRes.statusIcon);
    }

    /**
     * Builds the framed background for an attachment image. GradientDrawable reads the radii as
     * x/y pairs for top-left, top-right, bottom-right and bottom-left, so only the bottom-right
     * corner gets the 3dp radius and the other three get 20dp. A 0.67dp stroke in the attachment
     * stroke color outlines it.
     */
    private GradientDrawable createBubbleBackground(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        float bigRadius = (float) UiUtils.dpToPx(20);
        float smallRadius = (float) UiUtils.dpToPx(3);
        drawable.setCornerRadii(new float[]{bigRadius, bigRadius, bigRadius, bigRadius, smallRadius, smallRadius, bigRadius, bigRadius});
        int bubbleColor = ColorUtils.getColor(context, DrawableIds.attachmentBackground);
        drawable.setColor(bubbleColor);
        drawable.setStroke(UiUtils.dpToPx(0.67f), ColorUtils.getColor(context, DrawableIds.attachmentStroke));
        return drawable;
    }

    /**
     * Rounds only the side facing away from the row's start edge. With radius 10 in a
     * left-to-right layout the array is {0,0,10,10,10,10,0,0}, giving square left corners and
     * rounded right corners; in right-to-left the pairs swap so the left corners are rounded
     * instead.
     */
    private static float[] createCornerRadii(float radius) {
        return DialogFactory.isRtl() ?
                new float[]{radius, radius, 0f, 0f, 0f, 0f, radius, radius} :
                new float[]{0f, 0f, radius, radius, radius, radius, 0f, 0f};
    }

    /**
     * Does nothing unless the avatar is already visible, so the caller must set visibility through
     * setAvatarVisibility before bindMessage. A placeholder is shown at once: the agent image for
     * agents, otherwise a dark or light visitor image chosen by the theme name. That placeholder
     * is then kept, replaced by a fixed action image, or replaced by a loaded image.
     */
    private void bindAvatar(final ChatMessage chatMessage) {
        if (avatar.getVisibility() == View.VISIBLE) {
            // Tints the avatar's own background with the item background color; this needs the
            // avatar view to have a background drawable.
            avatar.getBackground().setColorFilter(ColorUtils.getColor(avatar.getContext(), DrawableIds.itemBackground), PorterDuff.Mode.SRC_ATOP);

            int placeholderId;
            if (chatMessage.isAgent()) {
                placeholderId = DimenIds.agentAvatar;
            } else {
                String theme = ColorUtils.getThemeName(avatarLayout.getContext());
                if ("DARK".equalsIgnoreCase(theme)) {
                    placeholderId = DimenIds.visitorAvatarDark;
                } else {
                    placeholderId = DimenIds.visitorAvatarLight;
                }
            }

            // Kept final so the load-failure callback below can put the same placeholder back.
            final Drawable placeholder = DrawableUtils.getDrawable(avatarLayout.getContext(), placeholderId);
            avatar.setImageDrawable(placeholder);

            // Senders whose key starts with "$" get a fixed avatar instead of a loaded one
            if (chatMessage.getAction() != null && chatMessage.getAction().getTitle() != null && chatMessage.getSenderKey() != null && chatMessage.getSenderKey().startsWith("$")) {
                String theme = ColorUtils.getThemeName(avatar.getContext());
                if (theme.equalsIgnoreCase("DARK")) {
                    placeholderId = DimenIds.actionAvatarDark;
                } else {
                    placeholderId = DimenIds.actionAvatarLight;
                }
                Drawable activeAvatar = DrawableUtils.getDrawable(avatarLayout.getContext(), placeholderId);
                avatar.setImageDrawable(activeAvatar);
            } else if (chatMessage.getSenderKey() != null && !chatMessage.getSenderKey().equals("form_sender")) {
                // The URL depends on both the sender key and whether the sender is an agent, so
                // the same key can yield different images.
                final String imageUrl = ApiConfig.getAvatarUrl(chatMessage.getSenderKey(), chatMessage.isAgent());
                // The sender key is passed as the last argument alongside the placeholder. Both
                // callbacks return true, which in Glide marks the event as handled so the target
                // is not updated by Glide itself and this listener sets the image.
                ImageLoader.load(avatar, imageUrl, null, false, true, new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                        avatar.setImageDrawable(placeholder);
                        // Returning true here stops Glide from applying its own error drawable
                        // after the placeholder is restored.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Ignore results that belong to a previously requested URL
                        if (model == imageUrl) {
                            avatar.setImageDrawable(drawable);
                        }
                        return true;
                    }
                }, placeholder, chatMessage.getSenderKey());
            }
        }
    }

    /**
     * Gives a view a solid bubble background whose rounded side follows the layout direction (see
     * createCornerRadii); colorId is resolved through ColorUtils against the view's own context.
     */
    void setBubbleBackground(View view, float radius, int colorId) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(createCornerRadii(radius));
        drawable.setColor(ColorUtils.getColor(view.getContext(), colorId));
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * Chips shown in the wrapping layout cap their text at this width minus 10dp, so 260dp of text
     * at most.
     */
    public int getChipMaxWidth() {
        return UiUtils.dpToPx(270);
    }

    public RelativeLayout getBubbleContainer() {
        return this.bubbleContainer;
    }

    public ImageView getStatusIcon() {
        return this.statusIcon;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isIncoming() {
        return this.incoming;
    }

    /**
     * Fills the row for one message. chat may be null, in which case no action UI is shown;
     * allowAction lets the caller suppress action UI even for live chats. The time label is set
     * last for both directions.
     */
    public void bindMessage(Chat chat, ChatMessage message, boolean allowAction) {
        // All four optional sections are hidden first because this holder may still show the
        // previous message's chips, card or attachment.
        optionsList.setVisibility(View.GONE);
        chipsLayout.setVisibility(View.GONE);
        actionCard.setVisibility(View.GONE);
        imageLayout.setVisibility(View.GONE);

        LinearLayout.LayoutParams bubbleParams = (LinearLayout.LayoutParams) bubbleContainer.getLayoutParams();
        // Only the bottom margin comes from state; left, top and right are zeroed. On API 17 and
        // later start and end are also zeroed, because relative margins set by an earlier bind
        // would otherwise still apply.
        bubbleParams.setMargins(0, 0, 0, bottomMargin);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            bubbleParams.setMarginStart(0);
            bubbleParams.setMarginEnd(0);
        }

        RelativeLayout.LayoutParams timeParams = (RelativeLayout.LayoutParams) timeContainer.getLayoutParams();
        RelativeLayout.LayoutParams messageParams = (RelativeLayout.LayoutParams) messageLayout.getLayoutParams();

        // Incoming messages get the avatar, start-side margins, sender spacing and any action UI;
        // outgoing ones get end-side margins and a delivery status instead.
        if (incoming) {
            bindAvatar(message);

            messageText.setVisibility(View.VISIBLE);
            String text = message.getText();
            // The raw text is first converted to display form and then passed through the emoji
            // renderer, which returns the Spannable that is shown.
            Spannable spannableText = EmojiManager.getInstance().render(ChatUtils.toDisplayText(text));
            messageText.setText(spannableText);
            // Same condition as the fixed-avatar case in bindAvatar, so those messages also get
            // red text.
            if (message.getAction() != null && message.getAction().getTitle() != null && message.getSenderKey() != null && message.getSenderKey().startsWith("$")) {
                messageText.setTextColor(Color.RED);
            } else {
                messageText.setTextColor(ColorUtils.getColor(messageText.getContext(), DrawableIds.incomingText));
            }

            // Base start margin is 10dp; indented layouts add 40dp, for 50dp in total, shared by
            // the message and time rows so they stay aligned.
            int margin = UiUtils.dpToPx(10);
            if (ChatUtils.isIndented()) {
                margin = margin + UiUtils.dpToPx(40);
            }
            messageParams.setMargins(margin, 0, 0, UiUtils.dpToPx(4));
            timeParams.setMargins(margin, UiUtils.dpToPx(4), 0, 0);
            // Start and end margins are set as well so the same spacing mirrors correctly in
            // right-to-left layouts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                messageParams.setMarginStart(margin);
                messageParams.setMarginEnd(0);
                timeParams.setMarginStart(margin);
                timeParams.setMarginEnd(0);
            }

            // Spacing is adjusted only when the sender is known and is not the visitor.
            if (message.getSender() != null && message.getSender().getSenderType() != ChatMessage.SENDER_VISITOR) {
                // The text length used in the comparison is capped at 18 characters.
                int length = 18;

                if (text.length() <= 18) {
                    length = text.length();
                }
                // This 12-hour label is used only to measure length here; the displayed time is
                // built separately at the end of the method.
                String timeLabel = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(message.getTime());
                String senderLabel = message.getSender().getSenderName();
                if (senderLabel == null || senderLabel.length() <= 0) {
                    // When the sender has no name, a generic label for the sender type is used so
                    // the comparison below always has a string.
                    senderLabel = ChatUtils.getSenderLabel(timeText.getContext(), message.getSender().getSenderType());
                }
                // Worked example: text "Hello there" gives length 11, "09:05 AM" gives 8, so the
                // threshold is 11 + 8 - 5 = 14; a sender label of "Support" (7 characters) passes,
                // and the time row's margins become 0 on the top, left and right with 70 at the
                // bottom.
                int timeLength = timeLabel.length();
                // A short sender label leaves room, so the time row gets a bottom margin instead
                if (senderLabel.length() <= (length + timeLength) - 5) {
                    timeParams.setMargins(0, 0, 0, 70);
                }
            }

            // Action UI needs a chat that is not ended, permission from the caller, an action on
            // the message, and a message type other than 23.
            if (chat != null && chat.getStatus() != ChatRecords.ENDED && allowAction && message.getAction() != null && message.getType() != 23) {
                // Agent-list actions show a skip card, the agent list or chips; all other actions
                // show suggestion options and possibly a skip card.
                if (message.getAction().isAgentList()) {
                    // A skippable agent action without chips shows only the card, and its tap
                    // calls onActionCardClicked rather than sending a message.
                    if (message.getAction().isSkippable() && message.getAction().getChips() == null) {
                        actionCard.setVisibility(View.VISIBLE);
                        // The card's label is the action's skip text.
                        actionLabel.setText(message.getAction().getSkipText());
                        actionLayout.setBackground(ColorUtils.createShapeBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(actionLayout.getContext(), DrawableIds.actionCardBackground), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ColorUtils.getColor(actionCard.getContext(), DrawableIds.actionCardStroke)));
                        actionContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onActionCardClicked();
                                }
                            }
                        });
                    } else if (message.getAction().getOptions() != null) {
                        ArrayList<AgentInfo> agentInfoList = CardMapper.getAgents(false, null);
                        // An empty agent list leaves both option sections hidden.
                        if (agentInfoList.size() > 0) {
                            // A VERTICAL orientation setting puts the options into the wrapping
                            // FlowLayout; any other value uses the horizontal list.
                            if ("VERTICAL".equalsIgnoreCase(ColorUtils.getLayoutOrientation(bubbleContainer.getContext()))) {
                                chipsLayout.setVisibility(View.VISIBLE);
                                // Cleared before adding because the FlowLayout is reused, so chips
                                // from earlier binds would otherwise pile up.
                                chipsLayout.removeAllViews();
                                for (int index = 0; index < agentInfoList.size(); index++) {
                                    final AgentInfo agentInfo = agentInfoList.get(index);
                                    // Inflated with no parent, so the layout gives no params; they
                                    // are set by hand with 6dp gaps to the right and below each
                                    // chip.
                                    View optionLayout = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.formOption, null);
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    params.setMargins(UiUtils.dpToPx(0), UiUtils.dpToPx(0), UiUtils.dpToPx(6), UiUtils.dpToPx(6));
                                    LinearLayout optionLinearLayout = optionLayout.findViewById(IdRes.itemLayout);
                                    optionLinearLayout.setLayoutParams(params);
                                    optionLinearLayout.setBackground(ColorUtils.createShapeBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(optionLinearLayout.getContext(), DrawableIds.itemBackground), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ColorUtils.getColor(optionLinearLayout.getContext(), DrawableIds.optionStroke)));
                                    LinearLayout itemClickView = optionLayout.findViewById(IdRes.clickArea);
                                    View dotView = optionLayout.findViewById(IdRes.dotView);
                                    GradientDrawable dotDrawable = new GradientDrawable();
                                    dotDrawable.setShape(GradientDrawable.OVAL);
                                    // The dot is a plain oval, colored by the agent's online
                                    // state.
                                    if (agentInfo.isOnline()) {
                                        dotDrawable.setColor(ColorUtils.getColor(dotView.getContext(), DrawableIds.onlineIndicator));
                                    } else {
                                        dotDrawable.setColor(ColorUtils.getColor(dotView.getContext(), DrawableIds.offlineIndicator));
                                    }
                                    ViewCompat.setBackground(dotView, dotDrawable);
                                    TextView textView = optionLayout.findViewById(IdRes.labelText);
                                    // Falls back to the raw name when conversion to display text
                                    // gives null.
                                    String label = ChatUtils.toDisplayText(agentInfo.getName());
                                    if (label == null) {
                                        label = agentInfo.getName();
                                    }
                                    textView.setText(label);
                                    chipsLayout.addView(optionLayout);
                                    // agentInfo is a final copy taken in each loop pass, so each
                                    // chip reports its own agent when tapped.
                                    itemClickView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (listener != null) {
                                                listener.onAgentSelected(agentInfo);
                                            }
                                        }
                                    });
                                }
                            } else {
                                optionsList.setVisibility(View.VISIBLE);
                                // 44dp of start padding with clipping off lets the first item
                                // begin past the avatar column while scrolled items still draw
                                // into the padding.
                                optionsList.setPadding(UiUtils.dpToPx(44), 0, 0, 0);
                                optionsList.setClipToPadding(false);
                                optionsList.setLayoutManager(layoutManager);
                                optionsList.setAdapter(new FormOptionAdapter(agentInfoList));
                            }
                        }
                    } else if (message.getAction().getChips() != null) {
                        ArrayList chipList = message.getAction().getChips();
                        if (chipList != null) {
                            optionsList.setVisibility(View.VISIBLE);
                            optionsList.setPadding(UiUtils.dpToPx(44), 0, 0, 0);
                            optionsList.setClipToPadding(false);
                            optionsList.setLayoutManager(layoutManager);
                            optionsList.setAdapter(new OptionChipAdapter(chipList));
                        }
                    }
                } else {
                    // For non-agent actions the options become suggestion chips.
                    if (message.getAction().getOptions() != null) {
                        ArrayList optionList = message.getAction().getOptions();
                        if (optionList.size() > 0) {
                            if ("VERTICAL".equalsIgnoreCase(ColorUtils.getLayoutOrientation(bubbleContainer.getContext()))) {
                                chipsLayout.setVisibility(View.VISIBLE);
                                chipsLayout.removeAllViews();
                                for (int index = 0; index < optionList.size(); index++) {
                                    String id = "";
                                    String label = "";
                                    // An option can be a Hashtable with "text" and "id" entries or
                                    // a plain value turned into text; plain values leave id as an
                                    // empty string.
                                    if (optionList.get(index) instanceof Hashtable) {
                                        Hashtable optionData = (Hashtable) optionList.get(index);
                                        label = ChatUtils.toStringValue(optionData.get("text"));
                                        id = ChatUtils.toStringValue(optionData.get("id"));
                                    } else {
                                        label = ChatUtils.toStringValue(optionList.get(index));
                                    }
                                    final String chipText = label;
                                    final String chipId = id;
                                    View chipView = LayoutInflater.from(itemView.getContext()).inflate(LayoutRes.chip, null);
                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                                    LinearLayout chipRow = chipView.findViewById(IdRes.chipLayout);
                                    chipRow.setLayoutParams(params);
                                    chipRow.setBackground(ColorUtils.createShapeBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(chipRow.getContext(), DrawableIds.chipBackground), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ColorUtils.getColor(chipRow.getContext(), DrawableIds.chipStroke)));
                                    RelativeLayout actionView = chipView.findViewById(IdRes.chipClickArea);
                                    TextView chipTextView = chipView.findViewById(IdRes.chipText);
                                    chipTextView.setTypeface(UiUtils.getTypeface());
                                    // Example: 270dp minus 10dp gives a 260dp text cap; longer
                                    // labels wrap inside the chip.
                                    chipTextView.setMaxWidth(getChipMaxWidth() - UiUtils.dpToPx(10));
                                    chipTextView.setText(chipText);
                                    chipsLayout.addView(chipView);
                                    actionView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (listener != null) {
                                                // Tapping "Yes" with id "1" sends "Yes" with {type:
                                                // suggestions, value: Yes, id: 1}; the id entry is
                                                // left out when id is null or empty.
                                                Hashtable optionData = new Hashtable();
                                                optionData.put("type", "suggestions");
                                                optionData.put("value", chipText);
                                                if (chipId != null && chipId.length() > 0) {
                                                    optionData.put("id", chipId);
                                                }
                                                listener.sendMessage(chipText, optionData);
                                            }
                                        }
                                    });
                                }
                            } else {
                                optionsList.setVisibility(View.VISIBLE);
                                optionsList.setPadding(UiUtils.dpToPx(44), 0, 0, 0);
                                optionsList.setClipToPadding(false);
                                optionsList.setLayoutManager(layoutManager);
                                // The horizontal adapter sends the chip text with null data and
                                // needs String elements, unlike the vertical branch above, which
                                // also accepts Hashtable options.
                                optionsList.setAdapter(new SuggestionChipAdapter(optionList));
                            }
                        }
                    }
                    // Here the skip card can appear together with the suggestion options; its tap
                    // sends "-" with type "skip".
                    if (message.getAction().getSkipText() != null && message.getAction().isSkippable()) {
                        actionCard.setVisibility(View.VISIBLE);
                        actionLabel.setText(message.getAction().getSkipText());
                        actionLayout.setBackground(ColorUtils.createShapeBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(actionCard.getContext(), DrawableIds.actionCardBackground), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ColorUtils.getColor(actionCard.getContext(), DrawableIds.actionCardStroke)));
                        actionContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    Hashtable optionData = new Hashtable();
                                    optionData.put("type", "skip");
                                    optionData.put("value", "-");
                                    listener.sendMessage("-", optionData);
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // Outgoing messages always show the text view, with either the message or an
            // unsupported-message label.
            messageText.setVisibility(View.VISIBLE);
            // Hidden on every bind; only the FAILURE status below turns it back on.
            statusIcon.setVisibility(View.GONE);

            // If text rendering is off or the text is blank, the localized unsupported-message
            // string is shown instead.
            if (ChatUtils.canRenderText() && !ChatUtils.isBlankText(message.getText())) {
                String text = message.getText();
                Spannable spannableText = EmojiManager.getInstance().render(ChatUtils.toDisplayText(text));
                messageText.setText(spannableText);
            } else {
                messageText.setText(messageText.getContext().getResources().getString(StringRes.unsupportedMessage));
            }

            RelativeLayout.LayoutParams statusParams = (RelativeLayout.LayoutParams) statusLayout.getLayoutParams();
            // Outgoing rows sit against the end edge: 10dp on the right, and on API 17 and later a
            // 5dp end margin on the time, message and status rows.
            timeParams.setMargins(0, UiUtils.dpToPx(4), UiUtils.dpToPx(10), 0);
            messageParams.setMargins(0, 0, UiUtils.dpToPx(10), UiUtils.dpToPx(4));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                timeParams.setMarginStart(0);
                timeParams.setMarginEnd(UiUtils.dpToPx(5));
                messageParams.setMarginStart(0);
                messageParams.setMarginEnd(UiUtils.dpToPx(5));
                statusParams.setMarginStart(0);
                statusParams.setMarginEnd(UiUtils.dpToPx(5));
            }

            // DELIVERED and SENT both show the "sent" label; ONPROGRESS, SENDING and NOTSENT show
            // the sending label with "..."; FAILURE hides the text and shows the icon. Any other
            // status leaves statusText as the previous bind left it.
            if (message.getStatus() == com.zoho.livechat.android.provider.ChatContracts.MessageStatus.DELIVERED.getValue() || message.getStatus() == com.zoho.livechat.android.provider.ChatContracts.MessageStatus.SENT.getValue()) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(statusText.getContext().getResources().getString(StringRes.sentMessage));
            } else if (message.getStatus() == com.zoho.livechat.android.provider.ChatContracts.MessageStatus.ONPROGRESS.getValue() || message.getStatus() == com.zoho.livechat.android.provider.ChatContracts.MessageStatus.SENDING.getValue() || message.getStatus() == com.zoho.livechat.android.provider.ChatContracts.MessageStatus.NOTSENT.getValue()) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(statusText.getContext().getResources().getString(StringRes.sendingMessage) + "...");
            } else if (message.getStatus() == com.zoho.livechat.android.provider.ChatContracts.MessageStatus.FAILURE.getValue()) {
                statusText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.VISIBLE);
            }
        }

        // If the formatted date equals the localized "just now" string, only the time is shown;
        // otherwise the row reads as date, comma, then time.
        String dateLabel = ChatUtils.formatDate(timeText.getContext(), message.getTime());
        String formattedTime = ChatUtils.formatTime(message.getTime());
        if (dateLabel.equals(timeText.getContext().getResources().getString(StringRes.justNow))) {
            String timeLabel = formattedTime;
            timeText.setText(timeLabel);
        } else {
            String timeLabel = dateLabel + ", " + formattedTime;
            timeText.setText(timeLabel);
        }
    }

    /**
     * Must be called before bindMessage, because bindAvatar skips all avatar work when the view is
     * not visible.
     */
    public void setAvatarVisibility(int visibility) {
        avatar.setVisibility(visibility);
    }

    /**
     * bindMessage hides imageLayout, so this must run after it for the attachment to stay visible.
     */
    void showAttachment(Drawable drawable) {
        imageLayout.setVisibility(View.VISIBLE);
        attachmentImage.setImageDrawable(drawable);
        ViewCompat.setBackground(imageLayout, createBubbleBackground(imageLayout.getContext()));
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Takes effect at the next bindMessage, which is where the value is applied to the bubble's
     * layout params.
     */
    public void setBottomMargin(int margin) {
        this.bottomMargin = margin;
    }

    public void setMessageLayoutVisibility(int visibility) {
        messageLayout.setVisibility(visibility);
    }

    public void setStatusLayoutVisibility(int visibility) {
        statusLayout.setVisibility(visibility);
    }

    /**
     * The given text view gets the shared link movement method from MovementUtils so links in it
     * respond to taps.
     */
    void enableLinks(TextView textView) {
        textView.setMovementMethod(MovementUtils.getLinkMovementMethod());
    }

    public void setTimeVisibility(int visibility) {
        this.timeContainer.setVisibility(visibility);
    }

    /**
     * The inner adapters read this field when a tap happens, not when they are built.
     */
    public void setListener(ChatActionListener listener) {
        this.listener = listener;
    }

    /**
     * Feeds the horizontal agent list; each row shows the agent's name and an online or offline
     * dot, and a tap reports that agent through onAgentSelected.
     */
    class FormOptionAdapter extends RecyclerView.Adapter<FormOptionAdapter.FormOptionHolder> {
        ArrayList<AgentInfo> items;

        FormOptionAdapter(ArrayList<AgentInfo> optionList) {
            this.items = optionList;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty rather than throwing.
            if (items == null) {
                return 0;
            }

            return items.size();
        }

        @Override
        public FormOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so the parent's layout params apply
            // to each row.
            return new FormOptionHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.formOption, parent, false));
        }

        @Override
        public void onBindViewHolder(FormOptionHolder holder, int position) {
            // Same label fallback as the vertical agent chips: display text if available,
            // otherwise the raw name.
            final AgentInfo agentInfo = items.get(position);
            String label = ChatUtils.toDisplayText(agentInfo.getName());
            if (label != null) {
                holder.labelText.setText(label);
            } else {
                holder.labelText.setText(agentInfo.getName());
            }
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            if (agentInfo.isOnline()) {
                drawable.setColor(ColorUtils.getColor(holder.dotView.getContext(), DrawableIds.onlineIndicator));
            } else {
                drawable.setColor(ColorUtils.getColor(holder.dotView.getContext(), DrawableIds.offlineIndicator));
            }
            ViewCompat.setBackground(holder.dotView, drawable);
            // A new listener is set on every bind so a recycled row reports the agent now at this
            // position.
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAgentSelected(agentInfo);
                    }
                }
            });
        }

        /**
         * The rounded background is identical for every row, so it is set once when the holder is
         * created rather than on each bind.
         */
        public class FormOptionHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            LinearLayout clickArea;
            TextView labelText;
            View dotView;

            public FormOptionHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(IdRes.itemLayout);
                itemLayout.setBackground(ColorUtils.createShapeBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(itemLayout.getContext(), DrawableIds.itemBackground), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ColorUtils.getColor(itemLayout.getContext(), DrawableIds.optionStroke)));
                clickArea = (LinearLayout) itemView.findViewById(IdRes.clickArea);
                labelText = (TextView) itemView.findViewById(IdRes.labelText);
                labelText.setTypeface(UiUtils.getTypeface());
                dotView = itemView.findViewById(IdRes.dotView);
            }
        }
    }

    /**
     * Feeds the horizontal chip list for agent-list actions; elements must be Strings or the cast
     * in onBindViewHolder throws ClassCastException.
     */
    class OptionChipAdapter extends RecyclerView.Adapter<OptionChipAdapter.OptionChipHolder> {
        private ArrayList chips;

        OptionChipAdapter(ArrayList chipList) {
            this.chips = chipList;
        }

        @Override
        public int getItemCount() {
            if (chips == null) {
                return 0;
            }

            return chips.size();
        }

        @Override
        public OptionChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new OptionChipHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.chip, parent, false));
        }

        @Override
        public void onBindViewHolder(OptionChipHolder holder, int position) {
            final String chip = (String) chips.get(position);
            // The position is copied to a final variable so the click handler can tell whether
            // this is the first chip.
            final int index = position;
            holder.chipText.setText(chip);
            holder.chipClickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The flag is true only for the chip at position 0.
                        listener.onChipSelected(chip, index == 0);
                    }
                }
            });
        }

        /**
         * The background is styled once per holder, since every chip looks the same.
         */
        public class OptionChipHolder extends RecyclerView.ViewHolder {
            LinearLayout chipLayout;
            RelativeLayout chipClickArea;
            TextView chipText;

            public OptionChipHolder(View itemView) {
                super(itemView);
                chipLayout = (LinearLayout) itemView.findViewById(IdRes.chipLayout);
                chipLayout.setBackground(ColorUtils.createShapeBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(chipLayout.getContext(), DrawableIds.chipBackground), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ColorUtils.getColor(chipLayout.getContext(), DrawableIds.chipStroke)));
                chipClickArea = (RelativeLayout) itemView.findViewById(IdRes.chipClickArea);
                chipText = (TextView) itemView.findViewById(IdRes.chipText);
                chipText.setTypeface(UiUtils.getTypeface());
            }
        }
    }

    /**
     * Feeds the horizontal suggestion list for non-agent actions; a tap sends the suggestion text
     * with no extra data.
     */
    class SuggestionChipAdapter extends RecyclerView.Adapter<SuggestionChipAdapter.SuggestionChipHolder> {
        ArrayList suggestions;

        SuggestionChipAdapter(ArrayList suggestionList) {
            this.suggestions = suggestionList;
        }

        @Override
        public int getItemCount() {
            if (suggestions == null) {
                return 0;
            }

            return suggestions.size();
        }

        @Override
        public SuggestionChipAdapter.SuggestionChipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SuggestionChipHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.chip, parent, false));
        }

        @Override
        public void onBindViewHolder(SuggestionChipAdapter.SuggestionChipHolder holder, int position) {
            // Each element must be a String; a Hashtable option here makes the cast throw
            // ClassCastException.
            final String suggestion = (String) suggestions.get(position);
            holder.chipText.setText(suggestion);
            holder.chipClickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.sendMessage(suggestion, null);
                    }
                }
            });
        }

        /**
         * The chip background is set once when the holder is created.
         */
        public class SuggestionChipHolder extends RecyclerView.ViewHolder {
            LinearLayout chipLayout;
            RelativeLayout chipClickArea;
            TextView chipText;

            public SuggestionChipHolder(View itemView) {
                super(itemView);
                chipLayout = (LinearLayout) itemView.findViewById(IdRes.chipLayout);
                chipLayout.setBackground(ColorUtils.createShapeBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(chipLayout.getContext(), DrawableIds.chipBackground), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ColorUtils.getColor(chipLayout.getContext(), DrawableIds.chipStroke)));
                chipClickArea = (RelativeLayout) itemView.findViewById(IdRes.chipClickArea);
                chipText = (TextView) itemView.findViewById(IdRes.chipText);
                chipText.setTypeface(UiUtils.getTypeface());
            }
        }
    }
}
