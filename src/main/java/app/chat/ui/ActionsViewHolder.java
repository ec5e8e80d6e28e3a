/*
 * Shows a chat message as a title bubble above a horizontal strip of cards, each card holding a
 * vertical list of action buttons. bindMessage counts the buttons each card will show, where a
 * client action counts only if its name is registered, and keeps the largest count in
 * maxActionCount before installing a CardsAdapter. Each card's ButtonsAdapter pads shorter cards
 * with blank rows at the top, so every card has maxActionCount rows. Client-action buttons read
 * and write a shared cache of ActionEntry maps keyed by message id, which records whether an
 * action is pending, succeeded, failed or timed out. A countdown timer per pending entry turns it
 * into a timeout, and results come back through ClientActionCallback into saveActionResult.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.listeners.LoaderTimerListener;

import app.actions.ActionCache;
import app.actions.ActionCountdownTimer;
import app.chat.listeners.ActionHandler;
import app.utils.TimeUtils;
import app.utils.UiUtils;
import app.chat.display.ChatDisplay;
import app.images.ImageLoader;
import app.models.ActionPayload;
import app.models.Chat;
import app.models.ChatMessage;
import app.resources.ActionEntry;
import app.resources.ActionRequest;
import app.resources.AppContext;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.articles.MovementUtils;

import java.util.ArrayList;
import java.util.Hashtable;

public class ActionsViewHolder extends ChatViewHolder {

    private LinearLayout containerLayout;
    private LinearLayout bubbleLayout;
    private TextView titleView;
    private RecyclerView cardsRecycler;
    /**
     * Replaced on every bind that has cards and is null until then. ClientActionCallback and
     * ClientActionClickListener call notifyDataSetChanged on it, so those calls need a card
     * message to have been bound first.
     */
    CardsAdapter cardsAdapter;
    private LinearLayoutManager cardsLayoutManager;
    private LinearLayout cardContainer;
    private LinearLayout cardsContainer;
    private ActionHandler actionListener;
    private LinearLayoutManager buttonsLayoutManager;
    /**
     * Holds the adapter built for the most recently bound card that has buttons, not one per card.
     * saveActionResult and ClientActionCallback refresh this one.
     */
    ButtonsAdapter buttonsAdapter;

    /**
     * The largest number of shown buttons on any card of the bound message. It is reset on every
     * bind, so a recycled holder does not keep a larger count from an earlier message.
     */
    private int maxActionCount = 0;


    /**
     * Sets layout params and 12dp rounded backgrounds once per holder. The cards list scrolls
     * horizontally, while each card's buttons get a vertical list that CardsAdapter creates at
     * bind time.
     */
    public ActionsViewHolder(View itemView, boolean isIncoming, ActionHandler listener) {
        super(itemView, isIncoming);

        this.actionListener = listener;
        cardContainer = itemView.findViewById(IdRes.actionsCardContainer);
        cardContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardContainer.setBackground(ColorUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(cardContainer.getContext(), DrawableIds.bubbleBackground), UiUtils.dpToPx(12), 0, 0));

        containerLayout = itemView.findViewById(IdRes.actionsContainer);
        containerLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        bubbleLayout = itemView.findViewById(IdRes.messageBubble);
        // The bubble takes the fixed chip width from the base class rather than wrapping its text.
        bubbleLayout.setLayoutParams(new LinearLayout.LayoutParams(getChipMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        bubbleLayout.setBackground(ColorUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(bubbleLayout.getContext(), DrawableIds.bubbleBackground), UiUtils.dpToPx(12), 0, 0));

        titleView = itemView.findViewById(IdRes.messageText);
        titleView.setTypeface(UiUtils.getRegularTypeface());
        enableLinks(titleView);

        cardsContainer = itemView.findViewById(IdRes.cardsContainer);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, UiUtils.dpToPx(4), 0, UiUtils.dpToPx(16)); // left, top, right, bottom
        cardsContainer.setLayoutParams(lp);

        cardsRecycler = itemView.findViewById(IdRes.cardsList);
        // Horizontal and not reversed, so cards appear left to right in list order.
        cardsLayoutManager = new LinearLayoutManager(cardsRecycler.getContext(), RecyclerView.HORIZONTAL, false);
        cardsRecycler.setLayoutManager(cardsLayoutManager);
    }

    /**
     * Sets the title text, then, if the payload has cards, recomputes maxActionCount before
     * creating the CardsAdapter. The count must be ready first because ButtonsAdapter.getItemCount
     * reads it when each card's buttons are laid out.
     */
    @Override
    public void bindMessage(Chat chat, final ChatMessage message, boolean isLatest) {
        super.bindMessage(chat, message, isLatest);

        ChatDisplay.setFormattedText(this.titleView, message.getMessage(), this.incoming);

        ActionPayload payload = message.getPayload();
        this.maxActionCount = 0;

        if (payload != null && payload.getActionData() != null) {
            ArrayList<Hashtable<String, Object>> cards = payload.getActionData().getCards();
            if (cards != null && cards.size() > 0) {
                for (int i = 0; i < cards.size(); i++) {
                    // Each card is a map whose "actions" entry, when present, is the list of
                    // button maps. A card without that entry adds nothing to the count.
                    ArrayList<Hashtable<String, Object>> buttons = (ArrayList<Hashtable<String, Object>>) (cards.get(i)).get("actions");
                    if (buttons != null) {
                        int actionCount = 0;

                        for (int j = 0; j < buttons.size(); j++) {
                            Hashtable<String, Object> buttonJSON = buttons.get(j);

                            String type = ChatUtils.asString(buttonJSON.get("type"));

                            // A client-action button counts only if its clientaction_name is in
                            // the registry, and CardsAdapter drops the same buttons, so the count
                            // matches what is shown. Example: a card with a url button, a
                            // registered client action and an unregistered one counts 2.
                            if ("client_action".equalsIgnoreCase(type)) {
                                String clientActionName = ChatUtils.asString(buttonJSON.get("clientaction_name"));
                                if (!AppContext.CustomActionRegistry.getActionNames().contains(clientActionName)) {
                                    continue;
                                }
                            }

                            actionCount++;
                        }
                        // Keeps the largest count across cards. Example: cards with 1, 3 and 2
                        // shown buttons give maxActionCount 3.
                        if (this.maxActionCount < actionCount) {
                            this.maxActionCount = actionCount;
                        }
                    }
                }

                // Each pass builds a CardsAdapter over the whole card list and sets it, so the
                // adapter from the last pass is the one that stays in place and in cardsAdapter.
                for (int i = 0; i < cards.size(); i++) {
                    ArrayList<Hashtable<String, Object>> cardsJSON = payload.getActionData().getCards();
                    cardsAdapter = new CardsAdapter(cardsJSON, message);


                    cardsRecycler.setAdapter(cardsAdapter);
                    cardsAdapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Binds one card view per card map; the message is kept so button adapters and image taps can
     * refer to it.
     */
    public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {
        private final ChatMessage chat;
        private ArrayList<Hashtable<String, Object>> cards;

        CardsAdapter(ArrayList<Hashtable<String, Object>> cards, ChatMessage chat) {
            this.cards = cards;
            this.chat = chat;
        }


        @Override
        public int getItemCount() {
            // A null card list gives an empty strip instead of an exception.
            return cards == null ? 0 : cards.size();
        }

        /**
         * Shows the content section only on the first card, loads the image when one is given,
         * filters unregistered client-action buttons out of the card's list, and builds a
         * ButtonsAdapter only when buttons remain.
         */
        @Override
        public void onBindViewHolder(CardViewHolder holder, final int position) {

            // Only the card at adapter position 0 shows its content layout. Both branches are
            // needed because a recycled holder may have shown the other state.
            if (holder.getAdapterPosition() == 0) {
                holder.contentLayout.setVisibility(View.VISIBLE);
            } else {
                holder.contentLayout.setVisibility(View.GONE);
            }

            final Hashtable<String, Object> cardJSON = (cards.get(position));

            String image = (String) cardJSON.get("image");
            if (image != null) {
                ImageLoader.load(holder.imageView, image);
            }

            String title = ChatUtils.asString(cardJSON.get("title"));
            holder.cardTitleView.setText(title);

            String subtitle = ChatUtils.asString(cardJSON.get("subtitle"));
            // The subtitle is always formatted as incoming, whatever the direction of the message.
            ChatDisplay.setFormattedText(holder.cardSubtitleView, subtitle, true);

            ArrayList<Hashtable<String, Object>> buttonsJSON = (ArrayList<Hashtable<String, Object>>) cardJSON.get("actions");

            // A recycled card holder drops the buttons of the card it showed before.
            holder.buttonsRecycler.setAdapter(null);
            if (buttonsJSON != null) {

                // Walks backwards so a removal does not shift the indexes still to visit. The
                // removal edits the list held in the card map, so later binds and the count in
                // bindMessage see the filtered list.
                for (int i = buttonsJSON.size() - 1; i >= 0; i--) {

                    Hashtable<String, Object> buttonJSON = buttonsJSON.get(i);
                    if(buttonJSON == null) continue;

                    String type = ChatUtils.asString(buttonJSON.get("type"));

                    if ("client_action".equalsIgnoreCase(type)) {
                        String clientActionName = ChatUtils.asString(buttonJSON.get("clientaction_name"));

                        if (!AppContext.CustomActionRegistry.getActionNames().contains(clientActionName)) {
                            buttonsJSON.remove(buttonJSON);
                        }
                    }
                }

                // When the list is empty or every button was filtered out, the recycler keeps the
                // null adapter set above and shows no rows.
                if (buttonsJSON.size() > 0) {

                    // A new vertical layout manager is set per bind; buttonsLayoutManager only
                    // holds the latest one.
                    buttonsLayoutManager = new LinearLayoutManager(holder.buttonsRecycler.getContext());
                    holder.buttonsRecycler.setLayoutManager(buttonsLayoutManager);
                    // The card's "id" becomes the cardId that the button adapter and the cache use
                    // to tell this card's buttons from another card's.
                    buttonsAdapter = new ButtonsAdapter(ChatUtils.asString(cardJSON.get("id")), buttonsJSON, chat);
                    holder.buttonsRecycler.setAdapter(buttonsAdapter);
                }
            }

            // The position is read at click time, so the handler gets the card's current index
            // even if the list shifted after binding.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onCardClick(chat, holder.getAdapterPosition());
                }
            });

        }

        /**
         * Inflates without attaching to the parent, which the RecyclerView does itself; the link
         * movement method lets links in the subtitle be tapped.
         */
        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.itemActionCard, parent, false);

            CardViewHolder cardViewHolder = new CardViewHolder(view);

            cardViewHolder.cardSubtitleView.setMovementMethod(MovementUtils.getLinkMovementMethod());
            return cardViewHolder;
        }


        class CardViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout cardLayout;
            private LinearLayout contentLayout;
            private ImageView imageView;
            private TextView cardTitleView;
            private TextView cardSubtitleView;
            private RecyclerView buttonsRecycler;

            CardViewHolder(View itemView) {
                super(itemView);
                cardLayout = itemView.findViewById(IdRes.cardLayout);

                // Each card is 30dp wider than a chip, with an 8dp gap on its right before the
                // next card.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getChipMaxWidth() + UiUtils.dpToPx(30), ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, UiUtils.dpToPx(8), 0); // left, top, right, bottom
                cardLayout.setLayoutParams(lp);

                cardLayout.setBackground(ColorUtils.createRoundedBackground(GradientDrawable.RECTANGLE, ColorUtils.getColor(cardLayout.getContext(), DrawableIds.bubbleBackground), UiUtils.dpToPx(12), 0, 0));

                contentLayout = itemView.findViewById(IdRes.cardContent);
                imageView = itemView.findViewById(IdRes.messageImage);
                cardTitleView = itemView.findViewById(IdRes.cardTitle);
                cardTitleView.setTypeface(UiUtils.getBoldTypeface());
                cardSubtitleView = itemView.findViewById(IdRes.cardSubtitle);
                cardSubtitleView.setTypeface(UiUtils.getRegularTypeface());
                buttonsRecycler = itemView.findViewById(IdRes.actionButtonsList);
                // Tints the list's existing background, so the layout must give the button list a
                // background; getBackground is used without a null check.
                buttonsRecycler.getBackground().setColorFilter(ColorUtils.getColor(buttonsRecycler.getContext(), DrawableIds.actionButtonsBackground), PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Lists one card's buttons and restores each client action's state from the cache. It also
     * listens to the countdown timers it starts, so a timeout updates the cache and the cards.
     */
    public class ButtonsAdapter extends RecyclerView.Adapter<ButtonsAdapter.ButtonViewHolder> implements LoaderTimerListener {
        ChatMessage chat;
        private ArrayList<Hashtable<String, Object>> buttons;
        private String cardId;
        /**
         * Shared by every row of this adapter: it holds the timer of the last matching pending
         * entry, and a new start cancels the one held here first.
         */
        private ActionCountdownTimer timer;

        ButtonsAdapter(String cardId, ArrayList<Hashtable<String, Object>> buttons, ChatMessage chat) {
            this.cardId = cardId;
            this.buttons = buttons;
            this.chat = chat;
        }

        @Override
        public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.itemActionButton, parent, false);
            ButtonViewHolder viewHolder = new ButtonViewHolder(view);
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // Returns the message-wide maxActionCount rather than this card's own size, so every
            // card has the same number of rows. Example: a max of 3 and a card with 1 button gives
            // 3 rows, the first two blank.
            return buttons == null ? 0 : ActionsViewHolder.this.maxActionCount;
        }

        class ButtonViewHolder extends RecyclerView.ViewHolder {

            private TextView labelView;
            private LinearLayout buttonContainer;
            private View divider;
            private ProgressBar progressBar;

            ButtonViewHolder(View itemView) {
                super(itemView);
                buttonContainer = itemView.findViewById(IdRes.actionButton);
                labelView = itemView.findViewById(IdRes.actionButtonLabel);
                labelView.setTypeface(UiUtils.getBoldTypeface());
                divider = itemView.findViewById(IdRes.actionButtonDivider);
                progressBar = itemView.findViewById(IdRes.actionButtonProgress);
            }
        }


        /**
         * Runs when a countdown ends: the entry becomes a timeout with no start time, replaces the
         * matching cache entry, and the cards are redrawn so the row shows the timeout text in
         * red. A startTime of 0 makes remainingSeconds return 0, so a later bind does not start
         * another countdown.
         */
        @Override
        public void onFinish(ActionEntry actionEntry) {
            actionEntry.inProgress = false;
            actionEntry.status = "timeout";
            actionEntry.statusMessage = "Timeout";
            actionEntry.startTime = 0;

            Hashtable<String, ActionEntry> hashtable = new Hashtable<>();
            // Keyed by message id, the same key every cache map uses.
            hashtable.put(actionEntry.chatId, actionEntry);

            replaceStoredAction(hashtable, actionEntry);
            cardsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onTick(int remainingMillis) {
            // no operation
        }

        /**
         * Blank padding rows come first; each later row binds one button, restoring spinner,
         * status text and colour from a matching cache entry for client actions.
         */
        @Override
        public void onBindViewHolder(ButtonViewHolder holder, final int position) {

            // An exception while binding, such as from a button without a type, is logged rather
            // than thrown, so one bad button does not break the rest of the list.
            try {

                // Rows before the first button are left empty so that all cards have the same height
                if (holder.getAdapterPosition() >= (ActionsViewHolder.this.maxActionCount - buttons.size())) {
                    // Example: maxActionCount 3 and 1 button: positions 0 and 1 are blank and
                    // position 2 binds buttons[0].
                    final int buttonPosition = position - (ActionsViewHolder.this.maxActionCount - buttons.size());

                    Hashtable<String, Object> buttonJSON = buttons.get(buttonPosition);


                    final String label = (String) buttonJSON.get("label");
                    final String name = (String) buttonJSON.get("name");
                    final String type = (String) buttonJSON.get("type");
                    final ChatMessage chatMessage = chat;

                    holder.labelView.setText(label);
                    // These resets matter because rows are recycled: a row that showed a status or
                    // spinner for another button starts again from its plain label.
                    holder.labelView.setVisibility(View.VISIBLE);
                    holder.labelView.setTextColor(ColorUtils.getColor(holder.labelView.getContext(), DrawableIds.actionButtonText));
                    holder.progressBar.setVisibility(View.GONE);

                    if (type.equalsIgnoreCase("url")) {
                        final String link = (String) buttonJSON.get("link");
                        holder.buttonContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ChatUtils.openUrl(v.getContext(), link);
                            }
                        });
                    } else if (type.equalsIgnoreCase("client_action")) {

                        final String clientActionName = (String) buttonJSON.get("clientaction_name");
                        boolean isPending = false;

                        // An entry matches this button only if message id, card id, client action
                        // name, label and name are all equal.
                        ArrayList<Hashtable<String, ActionEntry>> actions = ActionCache.getCachedActions();

                        if (actions != null && actions.size() > 0) {
                            for (int i = 0; i < actions.size(); i++) {
                                Hashtable<String, ActionEntry> hashtable = actions.get(i);

                                if (hashtable == null) continue;

                                ActionEntry savedAction = hashtable.get(chatMessage.getId());

                                if (savedAction != null && savedAction.cardId.equals(cardId) && savedAction.clientActionName.equals(clientActionName) && savedAction.label.equals(label) && savedAction.name.equals(name)) {

                                    this.timer = savedAction.timer;

                                    long startTime = savedAction.startTime;


                                    int remainingSeconds = remainingSeconds(startTime);
                                    // A nonzero result means the entry has a start time and the
                                    // countdown is restarted for the time left. Example: a timeout
                                    // of 30000 ms started 12 s ago gives an 18 s timer ticking
                                    // each second.
                                    if (remainingSeconds != 0) {
                                        if (timer != null) {
                                            this.timer.cancel();
                                        }
                                        this.timer = new ActionCountdownTimer(remainingSeconds * 1000, 1000, savedAction);
                                        this.timer.setListener(this);
                                        this.timer.start();
                                        // Kept with the entry, so the next bind or a result cancels it.
                                        savedAction.timer = this.timer;
                                        isPending = true;
                                    }

                                    // A status means the action has finished; no status means it
                                    // is still running, shown as a spinner in place of the label.
                                    if (savedAction.status != null) {
                                        holder.labelView.setVisibility(View.VISIBLE);

                                        if (savedAction.statusMessage != null) {
                                            // The stored word "Timeout" is shown as the localized
                                            // timeout string and any other message as it is;
                                            // success turns the text green, failure or timeout
                                            // red. With no message the label stays as bound.
                                            holder.labelView.setText(savedAction.statusMessage.equalsIgnoreCase("Timeout") ? holder.labelView.getContext().getResources().getString(StringRes.action_timeout) : savedAction.statusMessage);

                                            if (savedAction.status.equalsIgnoreCase("success")) {
                                                holder.labelView.setTextColor(Color.GREEN);
                                            } else if (savedAction.status.equalsIgnoreCase("failure") || savedAction.status.equalsIgnoreCase("timeout")) {
                                                holder.labelView.setTextColor(Color.RED);
                                            }
                                        }

                                        // The new entry keeps only status and message, is not in
                                        // progress, has start time 0, and keeps the timer only if
                                        // one was just started.
                                        ActionEntry actionEntry = new ActionEntry(chatMessage.getId(), cardId, name, label, clientActionName, false, null, null, 0, isPending ? this.timer : null);

                                        Hashtable<String, ActionEntry> hashtable2 = new Hashtable<>();
                                        hashtable2.put(chatMessage.getId(), actionEntry);
                                        actionEntry.status = savedAction.status;
                                        actionEntry.statusMessage = savedAction.statusMessage;

                                        // The result is stored again, so a later bind shows it too.
                                        storeAction(hashtable2, chatMessage, cardId, name, label, clientActionName, false);
                                        break;

                                    } else {
                                        // A pending entry with no status shows only the spinner,
                                        // hiding the label.
                                        holder.progressBar.setVisibility(View.VISIBLE);
                                        holder.labelView.setVisibility(View.GONE);
                                        break;
                                    }

                                }

                                // Runs for each entry that does not match, because both matching
                                // branches break out of the loop first.
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }

                        // Attached whether or not an entry matched; the click listener itself does
                        // nothing while a matching entry exists.
                        holder.buttonContainer.setOnClickListener(new ClientActionClickListener(this, ActionsViewHolder.this, chatMessage, cardId, clientActionName, label, name));
                    }

                    // The last row, counted with the padding rows, has no divider below it.
                    if (position == getItemCount() - 1) {
                        holder.divider.setVisibility(View.GONE);
                    } else {
                        holder.divider.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.divider.setVisibility(View.GONE);
                    // A recycled row drops the label, spinner and click handler of a button it showed.
                    holder.labelView.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.buttonContainer.setOnClickListener(null);
                    // Blank padding rows take the bubble colour so they blend into the card.
                    holder.buttonContainer.setBackgroundColor(ColorUtils.getColor(holder.buttonContainer.getContext(), DrawableIds.bubbleBackground));

                }

            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }

        /**
         * Reads the timeout in milliseconds from preferences, 30000 by default, and returns the
         * whole seconds left since startTime, or 0 when startTime is not positive. Example: 30000
         * ms with 45 s elapsed gives -15, which is nonzero.
         */
        public int remainingSeconds(long startTime) {
            long timeOut = UiUtils.getPreferences().getLong("timeout", 30000);
            int timeOutSeconds = (int) timeOut / 1000;
            return startTime > 0 ? timeOutSeconds - (int) ((TimeUtils.now() - startTime) / 1000) : 0;
        }

        /**
         * Replaces the cached entry of the requested button with a finished entry holding status
         * and message, then refreshes the holder's latest button adapter, which need not be this
         * one. If no entry matches, storeAction saves nothing.
         */
        final void saveActionResult(ChatMessage chat, ActionRequest actionRequest, String status, String statusMessage) {
            ActionEntry actionEntry = new ActionEntry(chat.getId(), actionRequest.cardId, actionRequest.name, actionRequest.label, actionRequest.clientActionName, false, status, statusMessage, 0, null);


            Hashtable<String, ActionEntry> hashtable = new Hashtable<>();
            hashtable.put(chat.getId(), actionEntry);

            storeAction(hashtable, chat, actionRequest.cardId, actionRequest.name, actionRequest.label, actionRequest.clientActionName, false);

            buttonsAdapter.notifyDataSetChanged();
        }

        /**
         * Swaps the matching entry for the given map without cancelling its timer, as onFinish
         * calls it once the timer has ended. The entry moves to the end of the list; a null cache
         * or no match leaves the cache unchanged.
         */
        private void replaceStoredAction(Hashtable<String, ActionEntry> hashtable, ActionEntry actionEntry) {
            ArrayList<Hashtable<String, ActionEntry>> actionCache = ActionCache.getCachedActions();

            if (actionCache != null) {

                for(int i=0;i<actionCache.size();i++){
                    Hashtable<String, ActionEntry> hashtable2 = actionCache.get(i);

                    if(hashtable2 == null) continue;

                    ActionEntry savedAction = hashtable2.get(actionEntry.chatId);

                    if (savedAction != null && savedAction.cardId.equals(actionEntry.cardId) && savedAction.clientActionName.equals(actionEntry.clientActionName) && savedAction.label.equals(actionEntry.label) && savedAction.name.equals(actionEntry.name)) {
                        actionCache.remove(i);
                        actionCache.add(hashtable);
                        ActionCache.setCachedActions(actionCache);
                        break;
                    }
                }
            }
        }


        /**
         * Removes the first matching entry and, unless noAdd, appends the given map in its
         * place. The cache is saved only when an entry matched.
         */
        private void storeAction(Hashtable<String, ActionEntry> hashtable, ChatMessage chat, String cardId, String name, String label, String clientActionName, boolean noAdd) {
            // Unlike replaceStoredAction, this needs a non-null cache list, as size is called on
            // it directly.
            ArrayList<Hashtable<String, ActionEntry>> actionCache = ActionCache.getCachedActions();

            for (int i = 0; i < actionCache.size(); i++) {
                Hashtable<String, ActionEntry> hashtable2 = actionCache.get(i);

                if (hashtable2 == null) continue;

                ActionEntry savedAction = hashtable2.get(chat.getId());

                if (savedAction != null && savedAction.cardId.equals(cardId) && savedAction.clientActionName.equals(clientActionName) && savedAction.label.equals(label) && savedAction.name.equals(name)) {
                    // The replaced entry's countdown ends with it.
                    if (savedAction.timer != null) {
                        savedAction.timer.cancel();
                    }
                    actionCache.remove(i);

                    if (!noAdd) {
                        actionCache.add(hashtable);
                    }

                    ActionCache.setCachedActions(actionCache);
                    break;
                }
            }
        }
    }
}
