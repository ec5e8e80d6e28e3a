/*
 * Shows, in one TextView, the text that DialogFactory.Formatter builds from a message's
 * attachment; bind clears the text first, so a reused row shows nothing rather than an earlier
 * message's text when the attachment is missing or the formatter returns null.
 */
package app.chat.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.articles.DialogFactory;
import app.resources.IdRes;

import app.utils.UiUtils;
import app.models.Attachment;
import app.models.ChatMessage;

public class MessageTextHolder extends RecyclerView.ViewHolder {

    public TextView messageText;

    public MessageTextHolder(View itemView) {
        super(itemView);

        messageText = itemView.findViewById(IdRes.info_text);
        messageText.setTypeface(UiUtils.getBodyTypeface());
    }

    public void bind(ChatMessage msg) {
        messageText.setText(null);
        Attachment attachment = msg.getAttachment();

        if (attachment != null) {
            String text = DialogFactory.Formatter.format(messageText.getContext(), attachment);
            if (text != null) {
                messageText.setText(text);
            }
        }
    }
}
