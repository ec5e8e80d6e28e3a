/*
 * Renders a bot chat message that can carry an image, a list of links and a list of action
 * buttons, and runs client actions started from those buttons. bindMessage reads the message
 * payload, drops client actions whose name is not registered, and attaches a LinkListAdapter and
 * an ActionButtonAdapter to two RecyclerViews. Action state lives in the list held by ActionCache:
 * each element is a table keyed by message id that holds one ActionEntry, matched by client action
 * name, label and name. A click adds an in-progress entry and calls the registered handler, whose
 * callbacks, or a countdown timer resumed on bind, replace that entry with a result and refresh
 * the adapter.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.display.ChatDisplay;

import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import app.chat.listeners.ActionHandler;

import app.articles.ChatUtils;
import app.articles.ColorUtils;

import app.resources.ActionEntry;
import app.resources.ActionRequest;
import app.resources.AppContext;
import app.resources.DimenIds;
import app.resources.DrawableIds;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import app.actions.ActionCache;
import app.actions.ActionCountdownTimer;

import app.utils.TimeUtils;
import app.utils.UiUtils;

import app.images.ImageLoader;

import app.models.Chat;
import app.models.ChatMessage;
import app.models.ActionPayload;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * View holder for one bot action message. The constructor finds and tints every view once, and
 * bindMessage fills them again on each recycle.
 */
public class BotActionViewHolder extends ChatViewHolder {
    private ImageView actionImage;
    private TextView messageText;
    private ActionHandler actionHandler;
    /**
     * Replaced by a new adapter on each bind that shows actions. Timer and handler callbacks
     * refresh whatever adapter this field holds when they run.
     */
    ActionButtonAdapter actionAdapter;

    private LinearLayout actionContainer, messageBubble, actionListLayout, actionListBubble, secondaryBubble;
    private RecyclerView actionList, linkList;

    private LinearLayoutManager linkLayoutManager, actionLayoutManager;

    /**
     * Every id looked up here must exist in v's layout, because each result is used straight away
     * without a null check.
     */
    public BotActionViewHolder(View v, boolean isIncoming, ActionHandler listener) {
        super(v, isIncoming);
        actionHandler = listener;

        actionContainer = v.findViewById(IdRes.action_container);
        // Caps the container's width at getChipMaxWidth() and lets its height wrap the content.
        actionContainer.setLayoutParams(new RelativeLayout.LayoutParams(getChipMaxWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        messageBubble = v.findViewById(IdRes.message_bubble);
        messageBubble.setBackground(messageBubble.getContext().getResources().getDrawable(DimenIds.bubble_background));
        // SRC_ATOP paints the bubble color only over the drawable's opaque pixels, so the bubble
        // keeps its shape and corners while taking the theme color.
        messageBubble.getBackground().setColorFilter(ColorUtils.resolveColor(messageBubble.getContext(), DrawableIds.bubble_color), PorterDuff.Mode.SRC_ATOP);

        actionImage = v.findViewById(IdRes.action_image);
        messageText = v.findViewById(IdRes.messageText);
        messageText.setTypeface(UiUtils.getTypeface());

        enableLinks(messageText);

        linkList = v.findViewById(IdRes.link_list);
        linkList.getBackground().setColorFilter(ColorUtils.resolveColor(linkList.getContext(), DrawableIds.list_background), PorterDuff.Mode.SRC_ATOP);
        // Both layout managers are made once per holder and set again on each bind that shows a
        // list, instead of being created anew every bind.
        linkLayoutManager = new LinearLayoutManager(linkList.getContext());

        actionListLayout = v.findViewById(IdRes.action_list_layout);
        actionListLayout.setBackground(actionListLayout.getContext().getResources().getDrawable(DimenIds.bubble_background));
        actionListLayout.getBackground().setColorFilter(ColorUtils.resolveColor(actionListLayout.getContext(), DrawableIds.bubble_color), PorterDuff.Mode.SRC_ATOP);

        actionListBubble = v.findViewById(IdRes.action_list_bubble);
        actionListBubble.getBackground().setColorFilter(ColorUtils.resolveColor(actionListBubble.getContext(), DrawableIds.bubble_color), PorterDuff.Mode.SRC_ATOP);

        actionList = v.findViewById(IdRes.action_list);
        actionList.getBackground().setColorFilter(ColorUtils.resolveColor(actionList.getContext(), DrawableIds.list_background), PorterDuff.Mode.SRC_ATOP);
        actionLayoutManager = new LinearLayoutManager(actionList.getContext());

        secondaryBubble = v.findViewById(IdRes.secondary_bubble);
        secondaryBubble.setBackground(secondaryBubble.getContext().getResources().getDrawable(DimenIds.bubble_background));
        secondaryBubble.getBackground().setColorFilter(ColorUtils.resolveColor(secondaryBubble.getContext(), DrawableIds.bubble_color), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Fills the holder for one message. The link list, action list and image are each shown only
     * when the payload supplies them, so a recycled holder shows nothing left over from an earlier
     * message.
     */
    @Override
    public void bindMessage(Chat chat, final ChatMessage message, boolean isLatest) {

        super.bindMessage(chat, message, isLatest);
        ChatDisplay.setFormattedText(messageText, message.getMessage(), this.incoming);
        final ActionPayload p = message.getPayload();

        // Holders are recycled, so the link and action lists are hidden first and shown again only
        // when this payload has them.
        linkList.setVisibility(View.GONE);
        actionListLayout.setVisibility(View.GONE);
        // With a null payload or null action data, both lists stay hidden and only the text and
        // the hidden image remain.
        if(p != null && p.getActionData() != null) {
            ArrayList links = p.getActionData().getLinks();
            // A null or empty links list leaves the link list hidden.
            if(links != null && links.size() > 0) {
                linkList.setVisibility(View.VISIBLE);
                linkList.setLayoutManager(linkLayoutManager);
                linkList.setAdapter(new LinkListAdapter(links));
            }
            if(p.getActionData().getActions() != null) {
                ArrayList actions = p.getActionData().getActions();
                // Client actions without a registered name are not shown
                for (int i= actions.size()-1; i >= 0; i--) {
                    Hashtable action = (Hashtable) actions.get(i);
                    if(action != null) {
                        // The literal is the receiver, so a missing type gives false instead of
                        // throwing. Entries with no type, and null entries, are kept.
                        if("client_action".equalsIgnoreCase(ChatUtils.asString(action.get("type")))) {
                            String actionName = ChatUtils.asString(action.get("clientaction_name"));
                            if(!AppContext.CustomActionRegistry.getActionNames().contains(actionName)) {
                                actions.remove(i);
                            }
                        }
                    }
                }
                // The list is shown only if at least one action survives the filter. A new adapter
                // is built each time, replacing actionAdapter.
                if(actions.size() > 0) {
                    actionListLayout.setVisibility(View.VISIBLE);
                    actionList.setLayoutManager(actionLayoutManager);
                    actionAdapter = new ActionButtonAdapter(actions, p.getActionData(), message);
                    actionList.setAdapter(actionAdapter);
                } else {
                    actionListLayout.setVisibility(View.GONE);
                }
            }
        }
        // The image appears only when action data has a non-null image URL. It is loaded with
        // rounded corners.
        if(p == null|| p.getActionData() == null || p.getActionData().getImageUrl() == null) {
            actionImage.setVisibility(View.GONE);
        } else {
            actionImage.setVisibility(View.VISIBLE);
            ImageLoader.loadRounded(actionImage, p.getActionData().getImageUrl(), 12);
        }

        // The listener is set even when the image is hidden. It passes the whole message to the
        // handler.
        actionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            actionHandler.onImageClick(message);
            }
        });
    }

    /**
     * Adapter for link rows. Each item is a Hashtable read by the keys "text", "url" and "icon".
     */
    public class LinkListAdapter extends RecyclerView.Adapter<LinkListAdapter.LinkHolder>{
        private ArrayList items;
        LinkListAdapter(ArrayList data) {
            items = data;
        }

        @Override
        public LinkHolder onCreateViewHolder(ViewGroup v, int i) {
            View itemView = LayoutInflater.from(v.getContext()).inflate(LayoutRes.link_item, v, false);
            return new LinkHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(LinkHolder holder, int position) {
            // The unchecked cast assumes each item is a Hashtable. Unlike the action adapter, this
            // bind has no try block.
            Hashtable<String, String> link = (Hashtable<String, String> )items.get(position);
            String title = link.get("text");
            final String url = link.get("url");
            String icon = link.get("icon");

            // A blank title falls back to the URL. A title of "  " trims to length 0, so the URL
            // text is shown.
            if(title != null && title.trim().length() > 0) {
                holder.text.setText(title);
            } else {
                holder.text.setText(url);
            }
            // Without an icon URL, the row uses the default link drawable tinted with
            // link_icon_tint.
            if(icon != null) {
                ImageLoader.load(holder.icon, icon);

            } else {
                holder.icon.setImageDrawable(holder.icon.getContext().getResources().getDrawable(DimenIds.default_link_icon));
                holder.icon.setColorFilter(ColorUtils.resolveColor(holder.icon.getContext(), DrawableIds.link_icon_tint));
            }
            // Only rows with a URL get a click listener here.
            if(url != null) {
                holder.layout.setOnClickListener(view -> openLink(holder, url, view));

            }
            // The last row hides its divider. With three links, rows 0 and 1 show a divider and
            // row 2 does not.
            int divider = getItemCount() -1;
            if(position == divider) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Opens the URL with the context of the row's own view.
         */
        private static void openLink(LinkHolder holder, String url, View view) {
            ChatUtils.openUrl(holder.itemView.getContext(), url);
        }

        class LinkHolder extends RecyclerView.ViewHolder {
            private LinearLayout layout;
            private ImageView icon;
            private TextView text;
            private View divider;
            LinkHolder(View v) {
                super(v);
                layout = v.findViewById(IdRes.link_item_layout);
                icon = v.findViewById(IdRes.link_icon);
                text = v.findViewById(IdRes.link_text);
                text.setTypeface(UiUtils.getTypeface());
                divider = v.findViewById(IdRes.link_divider);
            }
        }
    }
    /**
     * Adapter for action buttons. It is also the listener for the countdown timers it starts, and
     * all rows share its single timer field.
     */
    public class ActionButtonAdapter extends RecyclerView.Adapter<ActionButtonAdapter.ActionButtonHolder> implements LoaderTimerListener {
        private ArrayList items;
        ChatMessage message;
        /**
         * Holds the last timer taken from an entry or started during a bind. It is shared by every
         * row of this adapter.
         */
        private ActionCountdownTimer timer;

        ActionButtonAdapter(ArrayList data, ActionPayload.ActionData actionData, ChatMessage msg) {
            items = data;
            message = msg;
        }

        @Override
        public ActionButtonHolder onCreateViewHolder(ViewGroup v, int i) {
            View itemView = LayoutInflater.from(v.getContext()).inflate(LayoutRes.action_item, v, false);
            return new ActionButtonHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onFinish(ActionEntry entry) {
            entry.inProgress = false;
            entry.status = "timeout";
            entry.statusMessage = "Timeout";
            entry.startTime = 0;
            // Wraps the entry in the same one-key table shape that every cache element has, keyed
            // by its chatId.
            Hashtable<String, ActionEntry> actionEntry = new Hashtable<>();
            actionEntry.put(entry.chatId, entry);
            replaceEntry(actionEntry, entry);
            if(actionAdapter != null) {
                actionAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onTick(int remainingMillis) {

        }

        /**
         * Total time comes from the "timeout" preference in milliseconds, 30000 by default, which
         * gives 30 s. If an action started 12 s ago, this returns 30 - 12 = 18. A start time of 0
         * or less returns 0.
         */
        public int remainingSeconds( long millis) {
            // The cast applies to the long before the division, so 30000 becomes 30000 and then
            // 30.
            int totalSeconds = (int) UiUtils.getPreferences().getLong("timeout", 30000) /1000;
            int elapsedSeconds = 0;
            if(millis > 0 ) {
                elapsedSeconds = (int) ((TimeUtils.now() - millis) / 1000);
                return totalSeconds - elapsedSeconds;
            }
            return 0;

        }

        @Override
        public void onBindViewHolder(ActionButtonHolder holder, int position) {
            // The whole bind is guarded. Any exception, such as a missing "type" key, is logged,
            // and the row keeps what was set before the failure.
            try {
                Hashtable<String, String> action = (Hashtable<String, String>) items.get(position);
                String label = action.get("label");
                String name = action.get("name");
                String type = action.get("type");
                // Label, color and spinner are reset first because the holder may still show the
                // result of another action.
                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setTextColor(ColorUtils.resolveColor(holder.labelView.getContext(), DrawableIds.action_text));
                holder.progress.setVisibility(View.GONE);
                // A "url" action opens its "link" value on click. Other types besides
                // client_action get no click listener in this branch.
                if (type.equalsIgnoreCase("url")) {
                    String link = action.get("link");
                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChatUtils.openUrl(link);
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {
                    String clientAction = action.get("clientaction_name");
                    // Looks up this row's state: the cache entry for this message whose client
                    // action name, label and name all equal this action's.
                    ArrayList<Hashtable> actions = ActionCache.getCachedActions();
                    if(actions != null && actions.size() > 0) {
                        for (int i = 0; i < actions.size(); i++) {
                            Hashtable data = actions.get(i);
                            if (data != null) {
                                // Each cache element is keyed by message id, so tables that belong
                                // to other messages give null and are skipped.
                                ActionEntry entry = (ActionEntry) data.get(message.getId());
                                if (entry != null) {
                                    if (entry.clientActionName.equals(clientAction) && entry.label.equals(label) && entry.name.equals(name)) {
                                        timer = entry.timer;
                                        boolean noTimer = true;
                                        // Resume the countdown of an action that is still running
                                        if(entry.startTime != 0 ) {
                                            // With a 30 s timeout and a click 12 s ago, the old
                                            // timer is cancelled and a new one runs for 18000 ms,
                                            // ticking every 1000 ms. This leaves one countdown per
                                            // entry.
                                            int remainingSeconds = remainingSeconds(entry.startTime);
                                            if (remainingSeconds != 0) {
                                                noTimer = false;
                                                if(timer != null) {
                                                    timer.cancel();
                                                    timer = null;
                                                }
                                                timer = new ActionCountdownTimer(remainingSeconds * 1000, 1000, entry);
                                                timer.setListener(this);
                                                timer.start();
                                                // Kept with the entry, so the next bind or a result cancels it.
                                                entry.timer = timer;
                                            }
                                        }
                                        // A non-null status means a result is known. If a status
                                        // message exists, the label shows it, or the localized
                                        // timeout text when the message is "Timeout". Success is
                                        // colored green, and failure or timeout red. Without a
                                        // message, the label keeps the action text and default
                                        // color.
                                        if (entry.status != null) {
                                            holder.labelView.setVisibility(View.VISIBLE);
                                            if (entry.statusMessage != null) {

                                                if (entry.statusMessage.equalsIgnoreCase("Timeout")) {
                                                    holder.labelView.setText(holder.labelView.getContext().getResources().getString(StringRes.action_timeout));
                                                } else {
                                                    holder.labelView.setText(entry.statusMessage);
                                                }
                                                if (entry.status.equalsIgnoreCase("success")) {
                                                    holder.labelView.setTextColor(Color.GREEN);
                                                } else if (entry.status.equalsIgnoreCase("failure") || entry.status.equalsIgnoreCase("timeout")) {
                                                    holder.labelView.setTextColor(Color.RED);
                                                }
                                            }
                                            // The rebuilt entry is not in progress, has startTime
                                            // 0 and carries the timer only if one was just
                                            // started. It copies status and status message from
                                            // the found entry. It is the same object already put
                                            // in the table, so setting fields after the put still
                                            // counts.
                                            ActionEntry updatedEntry = new ActionEntry(message.getId(), message.getId(), name, label, clientAction, false, null, null, 0, noTimer ? null : timer);
                                            Hashtable<String, ActionEntry> actionEntry = new Hashtable<>();
                                            actionEntry.put(message.getId(), updatedEntry);
                                            updatedEntry.status = entry.status;
                                            updatedEntry.statusMessage = entry.statusMessage;
                                            // The shown result is stored again, so a later bind shows it too.
                                            saveEntry(actionEntry, message, name, label, clientAction, false);

                                        } else {
                                            // Found but with no status means the action is still
                                            // running, so the spinner takes the label's place.
                                            holder.progress.setVisibility(View.VISIBLE);
                                            holder.labelView.setVisibility(View.GONE);
                                        }
                                        // Only the first matching entry is used.
                                        break;
                                    }
                                }
                                // The break skips this line, so it runs only for tables visited
                                // before a match, where the spinner is still hidden.
                                holder.progress.setVisibility(View.GONE);
                            }
                        }
                    }
                    // A tap starts the action only when no cache entry exists for this message and
                    // action. A second tap while it runs, or after a result, does nothing.
                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean isNew = true;
                            ArrayList<Hashtable> actions = ActionCache.getCachedActions();
                            if(actions != null && actions.size() > 0) {
                                for (int i = 0; i < actions.size(); i++) {
                                    Hashtable data = actions.get(i);
                                    if (data != null) {
                                        ActionEntry entry = (ActionEntry) data.get(message.getId());
                                        if (entry != null) {
                                            if (entry.clientActionName.equals(clientAction) && entry.label.equals(label) && entry.name.equals(name)) {
                                                isNew = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // A handler must be registered, and the client action name must be
                            // among the registered names, or the tap is ignored.
                            if(isNew && AppContext.CustomActionRegistry.getActionHandler() != null && AppContext.CustomActionRegistry.getActionNames().contains(clientAction)) {
                                // Marked in progress with the current time as its start. No timer
                                // is made here; the refresh below rebinds the row, finds this
                                // entry with startTime set, shows the spinner and starts a
                                // countdown of about the full timeout.
                                ActionEntry newEntry = new ActionEntry(message.getId(), message.getId(), name, label, clientAction, true, null, null, TimeUtils.now(), null);
                                // On the first action the cache may be null, so a fresh list is
                                // started.
                                if (actions == null) {
                                    actions = new ArrayList<>();
                                }
                                Hashtable<String, ActionEntry> actionEntry = new Hashtable<>();
                                actionEntry.put(message.getId(), newEntry);
                                actions.add(actionEntry);
                                ActionCache.setCachedActions(actions);
                                // cardId is null here, and recordResult copies it into the result
                                // entry.
                                ActionRequest request = new ActionRequest(null, name, label, clientAction);
                                try {
                                    // Each of the four listener callbacks, with or without a
                                    // message, records the outcome through recordResult under this
                                    // message.
                                    AppContext.CustomActionRegistry.getActionHandler().handleCustomAction(request, new SalesIQCustomActionListener() {
                                        @Override
                                        public void onFailure() {
                                            recordResult(message, request, "failure", null);
                                        }

                                        @Override
                                        public void onFailure(String statusMessage) {
                                            recordResult(message, request, "failure", statusMessage);
                                        }
                                        @Override
                                        public void onSuccess() {
                                            recordResult(message, request, "success", null);
                                        }

                                        @Override
                                        public void onSuccess(String statusMessage) {
                                            recordResult(message, request, "success", statusMessage);
                                        }
                                    });
                                    // Refreshes so the tapped row rebinds, shows its spinner and
                                    // starts the countdown.
                                    if(actionAdapter != null) {
                                        actionAdapter.notifyDataSetChanged();
                                    }
                                } catch (Exception e) {
                                    ChatUtils.logException(e);
                                }
                            }
                        }
                    });
                }

                // As in the link list, only the last action row hides its divider.
                final int divider = getItemCount() - 1;
                if (position == divider) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }

        /**
         * Replaces the cached entry with the outcome. startTime 0 and no timer stop a rebind from
         * restarting the countdown. request.cardId becomes the entry's second field.
         */
        final void recordResult(ChatMessage message, ActionRequest request, String status, String msg) {
            ActionEntry entry = new ActionEntry(message.getId(), request.cardId, request.name, request.label, request.clientActionName, false, status, msg, 0, null);

            Hashtable<String, ActionEntry> actionEntry = new Hashtable<>();
            actionEntry.put(message.getId(), entry);
            // saveEntry cancels the matched entry's timer, so a result that arrives before the
            // timeout stops the countdown and onFinish does not overwrite it.
            saveEntry(actionEntry, message, request.name, request.label, request.clientActionName, false);
            // Refreshes whatever adapter the holder shows now, so the row rebinds and shows the
            // colored result.
            if (actionAdapter != null) {
                actionAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Replaces the first cache entry matching message id, action name, label and name. The
         * replacement is appended, so the entry moves to the end of the list. When noAdd is true
         * the match is only removed. If nothing matches, the cache is left unchanged.
         */
        private void saveEntry(Hashtable<String, ActionEntry> actionEntry, ChatMessage message, String name, String label, String clientAction, boolean noAdd) {

            ArrayList<Hashtable> clientActionList = ActionCache.getCachedActions();

            // Each element is one table keyed by message id. Tables for other messages return null
            // from the lookup and are passed over.
            for (int i = 0; i < clientActionList.size(); i++) {

                Hashtable cachedTable = clientActionList.get(i);

                if (cachedTable != null) {

                    ActionEntry cachedEntry = (ActionEntry) cachedTable.get(message.getId());
                    if (cachedEntry != null) {
                        if (cachedEntry.clientActionName.equals(clientAction) && cachedEntry.label.equals(label) && cachedEntry.name.equals(name)) {
                            // The replaced entry's countdown ends with it.
                            if (cachedEntry.timer != null) {
                                cachedEntry.timer.cancel();
                            }
                            // Returning right after the remove means the shifted indexes are never
                            // visited.
                            clientActionList.remove(i);
                            if (!noAdd) {
                                clientActionList.add(actionEntry);
                            }
                            ActionCache.setCachedActions(clientActionList);
                            return;
                        }

                    }
                }
            }
        }
        /**
         * Holds the views of one action row, looked up once when the row view is created.
         */
        class ActionButtonHolder extends RecyclerView.ViewHolder {
            private TextView labelView;
            private LinearLayout layout;
            private View divider;
            private ProgressBar progress;

            ActionButtonHolder(View v) {
                super(v);
                layout = v.findViewById(IdRes.action_item_layout);
                labelView = v.findViewById(IdRes.action_label);
                labelView.setTypeface(UiUtils.getTypeface());
                divider = v.findViewById(IdRes.action_divider);
                progress = v.findViewById(IdRes.action_progress);
            }

        }

        /**
         * Used by onFinish. Like saveEntry it matches on message id, client action name, label and
         * name, and moves the replacement to the end. It tolerates a null cache and leaves the
         * entry's timer alone.
         */
        private void replaceEntry(Hashtable<String, ActionEntry> actionEntry, ActionEntry entry) {
            ArrayList<Hashtable> clientActionList = ActionCache.getCachedActions();
            if (clientActionList != null) {
                for (int i = 0; i < clientActionList.size(); i++) {
                    Hashtable cachedTable = clientActionList.get(i);
                    if(cachedTable != null) {
                        ActionEntry cachedEntry = (ActionEntry) cachedTable.get(entry.chatId);
                        if (cachedEntry != null) {
                            if (cachedEntry.clientActionName.equals(entry.clientActionName) && cachedEntry.label.equals(entry.label) && cachedEntry.name.equals(entry.name)) {
                                // Removing and appending put the timed-out entry last, and the
                                // immediate return keeps the removal from disturbing the loop.
                                clientActionList.remove(i);
                                clientActionList.add(actionEntry);
                                ActionCache.setCachedActions(clientActionList);
                                return;
                            }
                        }
                    }

                }
            }
        }
    }
}
