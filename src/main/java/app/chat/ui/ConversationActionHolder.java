/*
 * Renders a chat message that carries an action payload as a card: a formatted title, a
 * snap-paging carousel of image cards, a text line, a hint and a list of tappable actions.
 * bindMessage clears both lists, drops client actions whose name is not registered, then builds a
 * CarouselAdapter and an ActionListAdapter over the payload's action data. The carousel's scroll
 * listener writes carouselPage, which the action list reads to tag a client action with the
 * current card's id. Client action state lives in ActionCache as a list of one-key tables keyed by
 * chat id. A tap stores a pending entry and calls the registered handler; its callbacks or a
 * countdown timeout replace that entry with a result, and every rebind reads the cache to show a
 * spinner, a result or a restarted countdown.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.commons.PagerScrollingIndicator;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import app.actions.ActionCache;
import app.actions.ActionCountdownTimer;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.chat.listeners.ActionHandler;
import app.models.ActionPayload;
import app.models.Chat;
import app.models.ChatMessage;
import app.chat.display.ChatDisplay;
import app.images.ImageLoader;
import app.resources.ActionEntry;
import app.resources.ActionRequest;
import app.resources.AppContext.CustomActionRegistry;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.utils.TimeUtils;
import app.utils.UiUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ConversationActionHolder extends ChatViewHolder {

    /**
     * Receives taps on carousel images, with the message and the tapped card's position.
     */
    private ActionHandler actionHandler;

    private LinearLayout contentLayout;
    private LinearLayout topBlockLayout;
    private LinearLayout bottomBlockLayout;
    private LinearLayout footerLayout;
    private RecyclerView carouselView;
    private LinearLayoutManager carouselLayoutManager;
    private CarouselAdapter carouselAdapter;
    private TextView titleView;
    private TextView messageView;
    private TextView hintView;
    private RecyclerView actionsView;
    private LinearLayoutManager actionsLayoutManager;
    /**
     * Adapter of the latest bind; result callbacks, onFinish and saveActionResult all refresh
     * through this field, so they refresh whatever list this holder shows now.
     */
    ActionListAdapter actionAdapter;
    /**
     * Index of the displayed card, shared by the carousel and the action rows. Each bind starts it
     * at 0, so the first card is used until the user scrolls.
     */
    int carouselPage = 0;

    /**
     * Looks up and styles every view once per holder; bindMessage only fills them with data.
     */
    public ConversationActionHolder(View view, boolean isIncoming, ActionHandler actionHandler) {
        super(view, isIncoming);
        this.actionHandler = actionHandler;

        contentLayout = view.findViewById(IdRes.action_card_content);
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(getChipMaxWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
        topBlockLayout = view.findViewById(IdRes.action_card_top);
        // Both card blocks get the theme's card background color on a rounded background of 12 dp.
        topBlockLayout.setBackground(ColorUtils.getRoundedBackground(0, ColorUtils.getAttributeColor(topBlockLayout.getContext(), DrawableIds.card_background_color), UiUtils.dpToPx(12), 0, 0));
        bottomBlockLayout = view.findViewById(IdRes.action_card_bottom);
        bottomBlockLayout.setBackground(ColorUtils.getRoundedBackground(0, ColorUtils.getAttributeColor(bottomBlockLayout.getContext(), DrawableIds.card_background_color), UiUtils.dpToPx(12), 0, 0));
        // This replaces the layout params set above, so the content's width is the chip maximum
        // width plus 20 dp.
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(getChipMaxWidth() + UiUtils.dpToPx(20), LinearLayout.LayoutParams.WRAP_CONTENT));
        footerLayout = view.findViewById(IdRes.action_card_footer);
        footerLayout.setBackground(ColorUtils.getRoundedBackground(0, ColorUtils.getAttributeColor(footerLayout.getContext(), DrawableIds.card_footer_background_color), UiUtils.dpToPx(12), 0, 0));
        carouselView = view.findViewById(IdRes.action_card_carousel);
        carouselLayoutManager = new LinearLayoutManager(carouselView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Snapping settles one card per page, which lets the first visible position at rest serve
        // as the page index.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(carouselView);
        titleView = view.findViewById(IdRes.action_card_title);
        titleView.setTypeface(UiUtils.getTitleTypeface());
        enableLinks(titleView);
        messageView = view.findViewById(IdRes.action_card_message);
        messageView.setTypeface(UiUtils.getBodyTypeface());
        hintView = view.findViewById(IdRes.action_card_hint);
        hintView.setTypeface(UiUtils.getTitleTypeface());
        actionsView = view.findViewById(IdRes.action_card_actions);
        // The color filter tints the list's existing background drawable with SRC_ATOP, keeping
        // its shape.
        actionsView.getBackground().setColorFilter(ColorUtils.getAttributeColor(actionsView.getContext(), DrawableIds.actions_background_color), PorterDuff.Mode.SRC_ATOP);
        // Default orientation is vertical, one action row under another.
        actionsLayoutManager = new LinearLayoutManager(actionsView.getContext());
        enableLinks(titleView);
        enableLinks(hintView);

    }

    /**
     * A recycled holder may have shown another message, so the page index and both adapters are
     * reset before anything is bound.
     */
    @Override
    public void bindMessage(Chat chat, ChatMessage message, boolean isNewMessage) {
        super.bindMessage(chat, message, isNewMessage);
        carouselPage = 0;

        // The incoming flag of this holder is passed on to the formatter for the title.
        ChatDisplay.setFormattedText(titleView, message.getMessage(), incoming);

        ActionPayload actionPayload = message.getPayload();
        // A recycled holder drops the carousel and actions of the message it showed before.
        carouselView.setAdapter(null);
        actionsView.setAdapter(null);
        if (actionPayload != null) {
            if (actionPayload.getActionData() != null) {
                ArrayList cards = actionPayload.getActionData().getCards();
                // With a null or empty card list no adapter is set, so the carousel stays empty
                // after the reset above.
                if (cards != null && cards.size() > 0) {
                    carouselView.setLayoutManager(carouselLayoutManager);
                    carouselAdapter = new CarouselAdapter(actionPayload.getActionData(), message);
                    carouselView.setAdapter(carouselAdapter);
                }
                String messageText = actionPayload.getActionData().getText();
                messageView.setText(messageText);

                String hint = actionPayload.getActionData().getHint();
                ChatDisplay.setFormattedText(hintView, hint, true);

                ArrayList actionList = actionPayload.getActionData().getActions();
                if (actionList != null) {
                    // Client actions without a registered handler are not shown
                    for (int i = actionList.size() - 1; i >= 0; i--) {
                        Hashtable action = (Hashtable) actionList.get(i);
                        if (action != null) {
                            // Type and name are read through toStringValue, so any value kind is
                            // compared as text, ignoring case for the type.
                            String type = ChatUtils.toStringValue(action.get("type"));
                            if ("client_action".equalsIgnoreCase(type)) {
                                String name = ChatUtils.toStringValue(action.get("clientaction_name"));
                                if (!CustomActionRegistry.getActionNames().contains(name)) {
                                    actionList.remove(i);
                                }
                            }
                        }
                    }
                    // When every action was dropped, no adapter is set and the action list stays
                    // empty.
                    if (actionList.size() > 0) {
                        actionsView.setLayoutManager(actionsLayoutManager);
                        actionAdapter = new ActionListAdapter(actionList, actionPayload.getActionData(), message);
                        actionsView.setAdapter(actionAdapter);
                    }
                }
            }
        }
        // The page dots follow the carousel as bound now, and show none when it has no cards.
        ((PagerScrollingIndicator) itemView.findViewById(IdRes.action_card_indicator)).attachToRecyclerView(carouselView);
    }


    /**
     * Shows one image per card; each card is a Hashtable read for its "image" URL.
     */
    public class CarouselAdapter extends RecyclerView.Adapter<CarouselAdapter.CarouselViewHolder> {

        private ArrayList items;
        private ChatMessage conversation;

        CarouselAdapter(ActionPayload.ActionData actionData, ChatMessage conversation) {
            // The list is the action data's own card list, the same one currentCardId indexes with
            // carouselPage.
            this.items = actionData.getCards();
            this.conversation = conversation;
        }

        class CarouselViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout imageContainer;
            private CardView cardView;
            private ImageView imageView;

            CarouselViewHolder(View itemView) {
                super(itemView);
                imageContainer = itemView.findViewById(IdRes.carousel_item_container);
                imageContainer.setBackgroundColor(ColorUtils.getAttributeColor(imageContainer.getContext(), DrawableIds.carousel_item_background_color));
                cardView = itemView.findViewById(IdRes.carousel_item_card);
                cardView.getBackground().setColorFilter(ColorUtils.getAttributeColor(cardView.getContext(), DrawableIds.card_background_color), PorterDuff.Mode.SRC_ATOP);
                imageView = itemView.findViewById(IdRes.carousel_item_image);
            }
        }

        @Override
        public CarouselViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutRes.carousel_list_item, parent, false);
            return new CarouselViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // A null card list counts as no cards.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(final CarouselViewHolder holder, int position) {
            try {
                // Any failure here, such as a card that is not a Hashtable or an image that is not
                // a String, is logged and the image simply isn't loaded; the click listener below
                // is still set.
                Hashtable item = (Hashtable) items.get(holder.getAdapterPosition());
                final String image = (String) item.get("image");
                holder.imageView.setVisibility(View.VISIBLE);
                // Without an image URL the view is made visible but nothing new is loaded.
                if (image != null) {
                    ImageLoader.load(holder.imageView, image);
                }

                // Remember the card that is shown once scrolling stops
                carouselView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // With snapping, the first visible position at rest is the page:
                            // resting on the third card gives 2. Only the page index changes here;
                            // action rows read it when they bind or are tapped.
                            carouselPage = ((LinearLayoutManager) carouselView.getLayoutManager()).findFirstVisibleItemPosition();
                        }
                    }
                });

            } catch (Exception e) {
                ChatUtils.logException(e);
            }

            // The position is read at tap time, so it matches the card even if the list changed
            // after binding.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionHandler.onCarouselImageClick(conversation, holder.getAdapterPosition());
                }
            });

        }

    }


    /**
     * One row per action: "url" rows open their link, "client_action" rows show state from
     * ActionCache and start the registered handler on tap. As the timer listener, it marks an
     * entry timed out when its countdown ends.
     */
    public class ActionListAdapter extends RecyclerView.Adapter<ActionListAdapter.ActionViewHolder> implements LoaderTimerListener {

        private ArrayList actions;
        /**
         * Timer found or started while binding; shared by every row of this adapter.
         */
        private ActionCountdownTimer countdownTimer;

        class ActionViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout actionContainer;
            private TextView labelView;
            private View divider;
            private ProgressBar progressBar;

            ActionViewHolder(View itemView) {
                super(itemView);
                actionContainer = itemView.findViewById(IdRes.action_item_container);
                labelView = itemView.findViewById(IdRes.action_item_label);
                labelView.setTypeface(UiUtils.getBodyTypeface());
                divider = itemView.findViewById(IdRes.action_item_divider);
                progressBar = itemView.findViewById(IdRes.action_item_progress);
            }
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutRes.action_list_item, parent, false);
            return new ActionViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return actions == null ? 0 : actions.size();
        }

        ActionPayload.ActionData actionData;
        ChatMessage conversation;

        /**
         * Each bind of the holder creates a new adapter with the filtered action list.
         */
        ActionListAdapter(ArrayList actions, ActionPayload.ActionData actionData, ChatMessage conversation) {
            this.actions = actions;
            this.actionData = actionData;
            this.conversation = conversation;
        }

        /**
         * The id of the card on the carousel's current page, or null when there is no such card.
         */
        private String currentCardId() {
            // With three cards and carouselPage 1 this is the second card's "id"; with
            // carouselPage 3 it is null.
            return actionData.getCards() != null && carouselPage < actionData.getCards().size() ? (String) ((Hashtable) actionData.getCards().get(carouselPage)).get("id") : null;
        }

        /**
         * Label, color and spinner are reset first because rows are recycled. Any exception in the
         * body is logged and leaves the row as far as it got.
         */
        @Override
        public void onBindViewHolder(final ActionViewHolder holder, int position) {
            try {
                Hashtable action = (Hashtable) actions.get(position);
                final String label = (String) action.get("label");
                final String name = (String) action.get("name");
                final String type = (String) action.get("type");
                final ChatMessage conversation = this.conversation;
                // The id read here goes only into the stored result entry; a tap reads the current
                // card id again.
                final String cardId = currentCardId();

                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setTextColor(ColorUtils.getAttributeColor(holder.labelView.getContext(), DrawableIds.action_label_color));
                holder.progressBar.setVisibility(View.GONE);

                // Types other than "url" and "client_action" get no click listener.
                if (type.equalsIgnoreCase("url")) {
                    final String link = (String) action.get("link");
                    holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChatUtils.openUrl(view.getContext(), link);
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {

                    final String clientActionName = (String) action.get("clientaction_name");
                    // Whether a countdown restarted during this bind should be carried into the
                    // result entry stored below.
                    boolean keepTimer = true;
                    ArrayList<Hashtable> cachedItems = ActionCache.getCachedActions();
                    if (cachedItems != null) {
                        if (cachedItems.size() > 0) {
                            for (int i = 0; i < cachedItems.size(); i++) {
                                Hashtable cachedItemsEntry = cachedItems.get(i);
                                if (cachedItemsEntry != null) {
                                    // Each cache element maps a chat id to one entry; elements of
                                    // other chats yield null and are skipped.
                                    ActionEntry entry = (ActionEntry) cachedItemsEntry.get(conversation.getChatId());
                                    if (entry != null) {
                                        // An action is matched by client action name, label and
                                        // name; the card id plays no part, so the same action on
                                        // two cards shares one entry.
                                        if (entry.clientActionName.equals(clientActionName) && entry.label.equals(label) && entry.name.equals(name)) {
                                            int remainingSeconds;
                                            countdownTimer = entry.timer;
                                            // A pending action restarts its countdown with the time still left
                                            if (entry.startTime != 0 && (remainingSeconds = getRemainingSeconds(entry.startTime)) != 0) {
                                                if (countdownTimer != null) {
                                                    countdownTimer.cancel();
                                                }
                                                countdownTimer = new ActionCountdownTimer(remainingSeconds * 1000, 1000, entry);
                                                countdownTimer.setListener(this);
                                                countdownTimer.start();
                                                // Kept with the entry, so the next bind or a result cancels it.
                                                entry.timer = countdownTimer;
                                                keepTimer = true;
                                            } else {
                                                // Reached when the entry has no start time or no
                                                // time left, so no timer goes into the result entry.
                                                keepTimer = false;
                                            }
                                            // A status means a result or timeout was recorded; the
                                            // row then shows its message instead of the action
                                            // label.
                                            if (entry.status != null) {
                                                holder.labelView.setVisibility(View.VISIBLE);
                                                if (entry.statusMessage != null) {
                                                    // The stored "Timeout" message is shown as the
                                                    // localized timeout string.
                                                    if (entry.statusMessage.equalsIgnoreCase("Timeout")) {
                                                        holder.labelView.setText(holder.labelView.getContext().getResources().getString(StringRes.action_timeout));
                                                    } else {
                                                        holder.labelView.setText(entry.statusMessage);
                                                    }
                                                    // Success turns the label green, failure or timeout
                                                    // red; any other status keeps the default color.
                                                    // Colors apply only when a status message exists.
                                                    if (entry.status.equalsIgnoreCase("success")) {
                                                        holder.labelView.setTextColor(Color.GREEN);
                                                    } else if (entry.status.equalsIgnoreCase("failure") || entry.status.equalsIgnoreCase("timeout")) {
                                                        holder.labelView.setTextColor(Color.RED);
                                                    }
                                                }
                                                // The shown result is stored again, so a later bind shows it too
                                                ActionEntry actionEntry = new ActionEntry(conversation.getChatId(), cardId, name, label, clientActionName, false, null, null, 0, keepTimer ? countdownTimer : null);
                                                Hashtable newAction = new Hashtable();
                                                newAction.put(conversation.getChatId(), actionEntry);
                                                actionEntry.status = entry.status;
                                                actionEntry.statusMessage = entry.statusMessage;
                                                replaceCachedAction(newAction, conversation, name, label, clientActionName, false);
                                            } else {
                                                // A matching entry without a status is pending: the
                                                // spinner replaces the label.
                                                holder.progressBar.setVisibility(View.VISIBLE);
                                                holder.labelView.setVisibility(View.GONE);
                                            }
                                            // Only the first matching entry is used.
                                            break;
                                        }
                                    }
                                    // Reached only for cache elements that don't match, since a
                                    // match breaks out before this.
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    // The cache is scanned again at tap time, since results may have arrived after
                    // binding.
                    holder.actionContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean noActionFound = true;

                            ArrayList<Hashtable> cachedItems = ActionCache.getCachedActions();

                            if (cachedItems != null) {
                                if (cachedItems.size() > 0) {
                                    for (int i = 0; i < cachedItems.size(); i++) {
                                        Hashtable cachedItemsEntry = cachedItems.get(i);
                                        if (cachedItemsEntry != null) {
                                            ActionEntry entry = (ActionEntry) cachedItemsEntry.get(conversation.getChatId());
                                            if (entry != null) {
                                                if (entry.clientActionName.equals(clientActionName) && entry.label.equals(label) && entry.name.equals(name)) {
                                                    // Any matching entry, pending or already holding a
                                                    // result, stops a second start.
                                                    noActionFound = false;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Only start the action if it is not already pending
                            if (noActionFound) {
                                // Without a registered handler the tap does nothing.
                                if (CustomActionRegistry.getActionHandler() != null) {
                                    String cardId = currentCardId();
                                    // The entry is in progress with the current time as its start;
                                    // later binds use that start to restart the countdown.
                                    ActionEntry actionEntry = new ActionEntry(conversation.getChatId(), cardId, name, label, clientActionName, true, null, null, TimeUtils.now().longValue(), null);
                                    if (cachedItems == null) {
                                        cachedItems = new ArrayList<>();
                                    }
                                    Hashtable newAction = new Hashtable();
                                    newAction.put(conversation.getChatId(), actionEntry);
                                    cachedItems.add(newAction);
                                    // The pending entry is stored before the handler runs, so a
                                    // rebind during handling already shows the spinner.
                                    ActionCache.setCachedActions(cachedItems);


                                    final ActionRequest request = new ActionRequest(cardId, name, label, clientActionName);
                                    try {
                                        // The request carries the card id, name, label and client
                                        // action name. Each of the four callbacks stores "success"
                                        // or "failure" with the optional message as the status
                                        // text.
                                        CustomActionRegistry.getActionHandler().handleCustomAction(request, new SalesIQCustomActionListener() {
                                            @Override
                                            public void onSuccess(String actionResult) {

                                                saveActionResult(conversation, request, "success", actionResult);
                                                actionAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onSuccess() {

                                                saveActionResult(conversation, request, "success", null);
                                                actionAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure(String errorMessage) {
                                                saveActionResult(conversation, request, "failure", errorMessage);
                                                actionAdapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure() {
                                                saveActionResult(conversation, request, "failure", null);
                                                actionAdapter.notifyDataSetChanged();
                                            }

                                        });
                                        // Rebinds the rows so the tapped one now finds its pending
                                        // entry and shows the spinner.
                                        actionAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                        // A handler that throws leaves the pending entry in the
                                        // cache.
                                        ChatUtils.logException(e);
                                    }
                                }
                            }
                        }
                    });
                }
                // The last row has no divider: with three actions, row 2 hides it.
                if (position == getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }

        /**
         * Ticks change nothing; only onFinish updates state.
         */
        @Override
        public void onTick(int millisUntilFinished) {

        }

        /**
         * Marks the entry timed out; its "Timeout" message shows as the localized text in red, and
         * start time 0 keeps the countdown from restarting.
         */
        @Override
        public void onFinish(ActionEntry actionEntry) {
            actionEntry.inProgress = false;
            actionEntry.status = "timeout";
            actionEntry.statusMessage = "Timeout";
            actionEntry.startTime = 0;
            Hashtable newAction = new Hashtable();
            newAction.put(actionEntry.chatId, actionEntry);
            updateCachedAction(newAction, actionEntry);
            actionAdapter.notifyDataSetChanged();
        }

        /**
         * Removes the first matching element and appends the new one, so the entry moves to the
         * end of the list. It does not cancel timers, and writes the list back even when nothing
         * matched.
         */
        private void updateCachedAction(Hashtable newAction, ActionEntry actionEntry) {
            ArrayList<Hashtable> cachedItems = ActionCache.getCachedActions();
            if (cachedItems != null) {
                if (cachedItems.size() > 0) {
                    for (int i = 0; i < cachedItems.size(); i++) {
                        Hashtable cachedItemsEntry = cachedItems.get(i);
                        if (cachedItemsEntry != null) {
                            ActionEntry entry = (ActionEntry) cachedItemsEntry.get(actionEntry.chatId);
                            if (entry != null) {
                                if (entry.clientActionName.equals(actionEntry.clientActionName) && entry.label.equals(actionEntry.label) && entry.name.equals(actionEntry.name)) {
                                    cachedItems.remove(i);
                                    cachedItems.add(newAction);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            ActionCache.setCachedActions(cachedItems);
        }

        /**
         * Builds a finished entry whose status is the result word and whose status message is the
         * optional text, then swaps it in for the matching entry.
         */
        final void saveActionResult(ChatMessage conversation, ActionRequest request, String result, String resultData) {
            ActionEntry actionEntry = new ActionEntry(conversation.getChatId(), request.cardId, request.name, request.label, request.clientActionName, false, result, resultData, 0, null);
            Hashtable newAction = new Hashtable();
            newAction.put(conversation.getChatId(), actionEntry);
            replaceCachedAction(newAction, conversation, request.name, request.label, request.clientActionName, false);
            actionAdapter.notifyDataSetChanged();
        }

        /**
         * Replaces only the first match; noAdd true would remove without re-adding, but each call
         * here passes false. If nothing matches, the cache is not written.
         */
        private void replaceCachedAction(Hashtable newAction, ChatMessage conversation, String name, String label, String clientActionName, boolean noAdd) {
            ArrayList<Hashtable> cachedItems = ActionCache.getCachedActions();
            for (int i = 0; i < cachedItems.size(); i++) {
                Hashtable cachedItemsEntry = cachedItems.get(i);
                if (cachedItemsEntry != null) {
                    ActionEntry entry = (ActionEntry) cachedItemsEntry.get(conversation.getChatId());
                    if (entry != null) {
                        if (entry.clientActionName.equals(clientActionName) && entry.label.equals(label) && entry.name.equals(name)) {
                            // The replaced entry's countdown ends with it.
                            if (entry.timer != null) {
                                entry.timer.cancel();
                            }
                            cachedItems.remove(i);
                            if (!noAdd) {
                                cachedItems.add(newAction);
                            }
                            ActionCache.setCachedActions(cachedItems);
                            return;
                        }
                    }
                }
            }
        }

        // Seconds left of the configured timeout for an action started at actionTime
        public int getRemainingSeconds(long actionTime) {
            // The preference is in milliseconds, defaulting to 30000; the cast applies before the
            // division, so 45000 gives 45.
            int totalSeconds = (int) UiUtils.getPreferences().getLong("timeout", 30 * 1000) / 1000;
            int remainingSeconds = 0;
            // A start time of 0 or less gives 0.
            if (actionTime > 0) {
                // Elapsed time is cut to whole seconds: started 12.5 s ago gives 30 - 12 = 18.
                remainingSeconds = totalSeconds - (int) ((TimeUtils.now() - actionTime) / 1000);
            }
            return remainingSeconds;
        }
    }

}
