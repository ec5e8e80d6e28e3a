/*
 * Starts a registered client action when its button is tapped, unless the cache already holds an
 * entry for the same message, card, action name, label and name. It first stores a pending entry
 * with the current time, which the button adapter uses to show a spinner and run the countdown.
 * Then it passes an ActionRequest to the registered handler with a ClientActionCallback that
 * stores the result.
 */
package app.chat.ui;

import android.view.View;

import app.actions.ActionCache;
import app.utils.TimeUtils;
import app.models.ChatMessage;
import app.resources.ActionEntry;
import app.resources.ActionRequest;
import app.resources.AppContext;
import app.articles.ChatUtils;

import java.util.ArrayList;
import java.util.Hashtable;

class ClientActionClickListener implements View.OnClickListener {
    final ActionsViewHolder.ButtonsAdapter buttonsAdapter;
    final ActionsViewHolder holder;
    final ChatMessage chat;
    final String cardId;
    final String clientActionName;
    final String label;
    final String name;

    ClientActionClickListener(ActionsViewHolder.ButtonsAdapter parent,ActionsViewHolder holder, ChatMessage chat, String cardId, String clientActionName, String label, String name) {
        this.buttonsAdapter = parent;
        this.holder = holder;
        this.chat = chat;
        this.cardId = cardId;
        this.clientActionName = clientActionName;
        this.label = label;
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        
        boolean isPending = false ;

        ArrayList<Hashtable<String,ActionEntry>> cachedActions = ActionCache.getCachedActions();

        if(cachedActions != null && cachedActions.size()>0){
            for(int i=0;i<cachedActions.size();i++){
                
                Hashtable<String,ActionEntry> hashtable = cachedActions.get(i);

                if(hashtable == null) continue;

                ActionEntry actionEntry = hashtable.get(chat.getId());
                
                // Any stored entry for this button, pending or finished, blocks a new start.
                if(actionEntry != null && actionEntry.cardId.equals(cardId) && actionEntry.clientActionName.equals(clientActionName) && actionEntry.label.equals(label) && actionEntry.name.equals(name))
                {
                    isPending = true;
                    break;
                }
            }
        }

        // With no handler registered, a tap does nothing.
        if (!isPending && AppContext.CustomActionRegistry.getActionHandler() != null) {

            // The pending entry is cached before the handler is called, so a callback arriving at
            // once finds an entry to replace.
            ActionEntry actionEntry = new ActionEntry(buttonsAdapter.chat.getId(), cardId, name, label, clientActionName, true, null, null, TimeUtils.now(),  null);
            if(cachedActions == null) {
                cachedActions = new ArrayList<>();
            }
            Hashtable<String,ActionEntry> hashtable = new Hashtable<>();
            hashtable.put(buttonsAdapter.chat.getId(),actionEntry);
            cachedActions.add(hashtable);
            ActionCache.setCachedActions(cachedActions);

            ActionRequest actionRequest = new ActionRequest(cardId, name, label, clientActionName);

            try {
                AppContext.CustomActionRegistry.getActionHandler().handleCustomAction(actionRequest, new ClientActionCallback(this,actionRequest));

                // Redraws the cards so the tapped row shows its spinner.
                holder.cardsAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                ChatUtils.logException(e);
                // A handler that fails to start leaves a failure in place of the pending entry.
                buttonsAdapter.saveActionResult(chat, actionRequest, "failure", null);
            }
        }
    }
}
