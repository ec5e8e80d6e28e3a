/*
 * Receives the result of one client action started by ClientActionClickListener. Each of the four
 * outcomes stores success or failure, with the message if one is given, through the button
 * adapter, then redraws the holder's button and card lists.
 */
package app.chat.ui;

import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;

import app.resources.ActionRequest;

class ClientActionCallback implements SalesIQCustomActionListener {
    final ClientActionClickListener listener;
    final ActionRequest request;

    ClientActionCallback(ClientActionClickListener listener, ActionRequest request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void onFailure() {
        // With a null message the row shows the button's own label, because status text and colour
        // are set only when a message exists.
        listener.buttonsAdapter.saveActionResult(listener.chat,request,"failure",null);
        listener.holder.buttonsAdapter.notifyDataSetChanged();
        listener.holder.cardsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure(String statusMessage) {
        listener.buttonsAdapter.saveActionResult(listener.chat,request,"failure",statusMessage);
        listener.holder.buttonsAdapter.notifyDataSetChanged();
        listener.holder.cardsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess() {
        listener.buttonsAdapter.saveActionResult(listener.chat,request,"success",null);
        listener.holder.buttonsAdapter.notifyDataSetChanged();
        listener.holder.cardsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(String statusMessage) {
        listener.buttonsAdapter.saveActionResult(listener.chat,request,"success",statusMessage);
        listener.holder.buttonsAdapter.notifyDataSetChanged();
        listener.holder.cardsAdapter.notifyDataSetChanged();
    }
}
