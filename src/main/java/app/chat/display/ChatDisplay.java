package app.chat.display;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.articles.ChatUtils;
import app.articles.ColorUtils;
import app.chat.listeners.ActionHandler;
import app.chat.listeners.ChatActionListener;
import app.chat.ui.ActionViewHolder;
import app.chat.ui.ActionsViewHolder;
import app.chat.ui.ArticleViewHolder;
import app.chat.ui.AttachmentViewHolder;
import app.chat.ui.AttachmentViewHolder2;
import app.chat.ui.BotActionViewHolder;
import app.chat.ui.ChatViewHolder;
import app.chat.ui.ChoiceHolder;
import app.chat.ui.ConversationActionHolder;
import app.chat.ui.DropDownViewHolder;
import app.chat.ui.DropdownViewHolder;
import app.chat.ui.MessageTextHolder;
import app.chat.ui.MessageViewHolder;
import app.chat.ui.SimpleActionHolder;
import app.chat.ui.TypingIndicatorViewHolder;
import app.emoji.EmojiManager;
import app.models.Chat;
import app.models.ChatMessage;
import app.resources.LayoutRes;

/**
 * The chat window's message list: one row per stored message of the chat, the newest first when the
 * list is laid out reversed (newest at the bottom). Each message type has its own row holder:
 * <pre>
 *  1 question, 2 text, 31 form text, other types  MessageViewHolder
 *  5 info line (reopened, ended ...)              MessageTextHolder
 *  3 image, 4 file, 38 video                      AttachmentViewHolder
 *  7 voice note                                   AttachmentViewHolder2
 *  9 single choice, 13 multiple choice            ChoiceHolder
 * 11 action card                                  ActionViewHolder
 * 12 card with one button                         SimpleActionHolder
 * 14 drop-down chips                              DropdownViewHolder
 * 15 form drop-down                               DropDownViewHolder
 * 16 article                                      ArticleViewHolder
 * 17 cards with buttons                           ActionsViewHolder
 * 18 bot reply with links and buttons             BotActionViewHolder
 * 19 image carousel with actions                  ConversationActionHolder
 * 20 typing indicator                             TypingIndicatorViewHolder
 * </pre>
 * Also holds the text formatting the rows share (setFormattedText, formatMessage, getLinkColor).
 */
public class ChatDisplay extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TEXT = 0, INFO = 1, ATTACHMENT = 2, AUDIO = 3, CHOICE = 4, MULTI_CHOICE = 5,
            ACTION_CARD = 6, SIMPLE_ACTION = 7, DROPDOWN = 8, FORM_DROPDOWN = 9, ARTICLE = 10, CARDS = 11,
            BOT_ACTIONS = 12, CAROUSEL = 13, TYPING = 14;

    private final List<ChatMessage> messages = new ArrayList<ChatMessage>();
    private final ActionHandler actionHandler;
    private ChatActionListener actionListener;
    private Chat chat;
    private boolean reverseLayout;
    private RecyclerView list;

    public ChatDisplay(List<ChatMessage> messages, Chat chat, boolean reverseLayout, ActionHandler actionHandler) {
        this.chat = chat;
        this.reverseLayout = reverseLayout;
        this.actionHandler = actionHandler;
        setMessages(messages);
    }

    /**
     * The listener the rows tell the visitor's answers to (chips, options, agents, form values).
     */
    public void setActionListener(ChatActionListener actionListener) {
        this.actionListener = actionListener;
        notifyDataSetChanged();
    }

    /**
     * Shows the chat again as stored: its messages are read anew, and the list is announced under
     * the chat's name. A null chat shows no messages.
     */
    public void updateHeader(String name, Chat chat, boolean reverseLayout) {
        this.chat = chat;
        this.reverseLayout = reverseLayout;
        setMessages(chat != null ? ChatUtils.getMessages(chat.getChatId(), chat.getConversationId()) : null);
        if (list != null) {
            list.setContentDescription(name);
        }
        notifyDataSetChanged();
    }

    private void setMessages(List<ChatMessage> stored) {
        messages.clear();
        if (stored != null) {
            messages.addAll(stored);
        }
        // Oldest first, so with a reversed layout (newest at the bottom) the order is flipped.
        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage a, ChatMessage b) {
                return Long.compare(a.getTime(), b.getTime());
            }
        });
        if (reverseLayout) {
            Collections.reverse(messages);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        list = recyclerView;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * The newest message is the one the visitor may still answer.
     */
    private boolean isLatest(int position) {
        return position == (reverseLayout ? 0 : messages.size() - 1);
    }

    private static int kindOf(int type) {
        switch (type) {
            case 5:
                return INFO;
            case 3:
            case 4:
            case 38:
                return ATTACHMENT;
            case 7:
                return AUDIO;
            case 9:
                return CHOICE;
            case 13:
                return MULTI_CHOICE;
            case 11:
                return ACTION_CARD;
            case 12:
                return SIMPLE_ACTION;
            case 14:
                return DROPDOWN;
            case 15:
                return FORM_DROPDOWN;
            case 16:
                return ARTICLE;
            case 17:
                return CARDS;
            case 18:
                return BOT_ACTIONS;
            case 19:
                return CAROUSEL;
            case 20:
                return TYPING;
            default:
                return TEXT;
        }
    }

    /**
     * The row kind times two, plus one for a message from the other party.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        return kindOf(message.getType()) * 2 + (message.isFromUser() ? 0 : 1);
    }

    private static int layoutOf(int kind, boolean incoming) {
        switch (kind) {
            case INFO:
                return LayoutRes.chatInfoRow;
            case ATTACHMENT:
                return incoming ? LayoutRes.chatAttachmentRow : LayoutRes.chatAttachmentRowOutgoing;
            case AUDIO:
                return incoming ? LayoutRes.chatAudioRow : LayoutRes.chatAudioRowOutgoing;
            case CHOICE:
            case MULTI_CHOICE:
                return LayoutRes.chatChoiceRow;
            case ACTION_CARD:
                return LayoutRes.chatActionCardRow;
            case SIMPLE_ACTION:
                return LayoutRes.chatSimpleActionRow;
            case DROPDOWN:
                return LayoutRes.chatDropdownRow;
            case FORM_DROPDOWN:
                return LayoutRes.chatFormDropdownRow;
            case ARTICLE:
                return LayoutRes.chatArticleRow;
            case CARDS:
                return LayoutRes.chatCardsRow;
            case BOT_ACTIONS:
                return LayoutRes.chatBotActionRow;
            case CAROUSEL:
                return LayoutRes.chatCarouselRow;
            case TYPING:
                return LayoutRes.chatTypingRow;
            default:
                return incoming ? LayoutRes.chatMessageIncoming : LayoutRes.chatMessageOutgoing;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int kind = viewType / 2;
        boolean incoming = viewType % 2 == 1;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutOf(kind, incoming), parent, false);
        switch (kind) {
            case INFO:
                return new MessageTextHolder(view);
            case ATTACHMENT:
                return new AttachmentViewHolder(view, incoming, actionHandler);
            case AUDIO:
                return new AttachmentViewHolder2(view, incoming, actionHandler);
            case CHOICE:
                return new ChoiceHolder(view, incoming, actionListener, 9, actionHandler);
            case MULTI_CHOICE:
                return new ChoiceHolder(view, incoming, actionListener, 13, actionHandler);
            case ACTION_CARD:
                return new ActionViewHolder(view, incoming, actionListener, chat != null ? chat.getStatus() : 0, actionHandler);
            case SIMPLE_ACTION:
                return new SimpleActionHolder(view, incoming, actionHandler);
            case DROPDOWN:
                return new DropdownViewHolder(view, incoming, actionListener, actionHandler);
            case FORM_DROPDOWN:
                return new DropDownViewHolder(view, incoming, actionListener, this, actionHandler);
            case ARTICLE:
                return new ArticleViewHolder(view, incoming, actionListener, actionHandler);
            case CARDS:
                return new ActionsViewHolder(view, incoming, actionHandler);
            case BOT_ACTIONS:
                return new BotActionViewHolder(view, incoming, actionHandler);
            case CAROUSEL:
                return new ConversationActionHolder(view, incoming, actionHandler);
            case TYPING:
                return new TypingIndicatorViewHolder(view, incoming);
            default:
                return new MessageViewHolder(view, incoming, actionHandler);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = messages.get(position);
        boolean latest = isLatest(position);
        if (holder instanceof MessageTextHolder) {
            ((MessageTextHolder) holder).bind(message);
        } else if (holder instanceof DropDownViewHolder) {
            ((DropDownViewHolder) holder).setListener(actionListener);
            ((DropDownViewHolder) holder).bindData(chat, message, latest, false);
        } else if (holder instanceof ChatViewHolder) {
            ((ChatViewHolder) holder).setListener(actionListener);
            ((ChatViewHolder) holder).bindMessage(chat, message, latest);
        }
    }

    /**
     * Shows message text in a row: decoded, with its markup (formatMessage) and its web addresses,
     * email addresses and phone numbers as links in the row's link colour.
     */
    public static void setFormattedText(TextView view, String text, boolean incoming) {
        String decoded = ChatUtils.decodeText(text);
        if (decoded == null) {
            view.setText(null);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(EmojiManager.getInstance().render(decoded));
        view.setText(formatMessage(view.getContext(), incoming, builder));
        Linkify.addLinks(view, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        view.setLinkTextColor(getLinkColor(view.getContext(), incoming));
    }

    /**
     * Applies the message markup: *bold*, _italic_, ~struck through~ and `code`, whose markers are
     * removed. Code is set in a monospace face on a faint background of the row's link colour.
     */
    public static SpannableStringBuilder formatMessage(Context context, boolean incoming, SpannableStringBuilder text) {
        int codeBackground = (getLinkColor(context, incoming) & 0x00FFFFFF) | 0x22000000;
        applyMarkup(text, '`', new TypefaceSpan("monospace"), new BackgroundColorSpan(codeBackground));
        applyMarkup(text, '*', new StyleSpan(Typeface.BOLD));
        applyMarkup(text, '_', new StyleSpan(Typeface.ITALIC));
        applyMarkup(text, '~', new StrikethroughSpan());
        return text;
    }

    /**
     * Each pair of markers on one line, with text between them, is replaced by its text under the
     * spans; each span object is used for the first pair, copies for the later ones.
     */
    private static void applyMarkup(SpannableStringBuilder text, char marker, Object... spans) {
        int start = 0;
        boolean first = true;
        while (true) {
            int open = indexOf(text, marker, start);
            if (open < 0) {
                return;
            }
            int close = indexOf(text, marker, open + 1);
            if (close < 0) {
                return;
            }
            if (close == open + 1 || containsNewline(text, open, close)) {
                start = open + 1;
                continue;
            }
            text.delete(close, close + 1);
            text.delete(open, open + 1);
            for (Object span : spans) {
                text.setSpan(first ? span : copy(span), open, close - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            first = false;
            start = close - 1;
        }
    }

    private static Object copy(Object span) {
        if (span instanceof StyleSpan) {
            return new StyleSpan(((StyleSpan) span).getStyle());
        } else if (span instanceof BackgroundColorSpan) {
            return new BackgroundColorSpan(((BackgroundColorSpan) span).getBackgroundColor());
        } else if (span instanceof TypefaceSpan) {
            return new TypefaceSpan(((TypefaceSpan) span).getFamily());
        }
        return new StrikethroughSpan();
    }

    private static int indexOf(CharSequence text, char c, int from) {
        for (int i = from; i < text.length(); i++) {
            if (text.charAt(i) == c) {
                return i;
            }
        }
        return -1;
    }

    private static boolean containsNewline(CharSequence text, int from, int to) {
        for (int i = from; i < to; i++) {
            if (text.charAt(i) == '\n') {
                return true;
            }
        }
        return false;
    }

    /**
     * Links in the other party's messages take the theme's accent colour, links in the visitor's
     * own messages the primary colour.
     */
    public static int getLinkColor(Context context, boolean incoming) {
        return incoming ? ColorUtils.getAccentColor(context) : ColorUtils.getPrimaryColor(context);
    }
}
