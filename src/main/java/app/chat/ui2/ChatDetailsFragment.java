/*
 * Builds the details screen in code, not from a layout: a vertical column of text rows inside a
 * scroll view, filled from the chat that ChatUtils.getChat finds for the id argument. addRow drops
 * empty values, so absent fields leave no gap, and an unknown chat gives an empty screen. onResume
 * sets the action bar title each time the screen comes back. isBackEnabled uses the stored id to
 * put a fresh ChatFragment in this fragment's container.
 */
package app.chat.ui2;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import app.articles.ChatUtils;
import app.models.Chat;
import app.resources.IdRes;
import app.resources.StringRes;
import app.utils.UiUtils;

/**
 * The details of one chat (argument "chid"): who attends it, its department, its question and
 * when it started. Back returns to the chat itself.
 */
public class ChatDetailsFragment extends BaseArticlesFragment {
    private String chatId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because isBackEnabled needs it later; with no arguments it stays null,
        // and back is then not handled here.
        chatId = getArguments() != null ? getArguments().getString("chid") : null;
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        int padding = UiUtils.dpToPx(16);
        rows.setPadding(padding, padding, padding, padding);
        // A ScrollView takes a single child, so every row goes into this column, which scrolls as
        // one when the details are long.
        scroll.addView(rows);
        Chat chat = ChatUtils.getChat(chatId);
        if (chat != null) {
            // The rows appear in this order: name, department, question, start time. An empty
            // value is skipped, so the rows after it move up.
            addRow(rows, ChatUtils.resolveChatName(chat.getChatId(), chat.getSessionId()));
            addRow(rows, chat.getDepartment());
            addRow(rows, chat.getQuestion());
            // A created time of 0 or less counts as unknown, and no date row is added.
            if (chat.getCreatedTime() > 0) {
                // The date and time formats follow the device's locale, and the time follows its
                // 12- or 24-hour setting.
                addRow(rows, DateFormat.getMediumDateFormat(inflater.getContext()).format(new Date(chat.getCreatedTime()))
                        + " " + DateFormat.getTimeFormat(inflater.getContext()).format(new Date(chat.getCreatedTime())));
            }
        }
        return scroll;
    }

    private void addRow(LinearLayout rows, String text) {
        // isEmpty is true for both null and "", so neither adds a row.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TextView row = new TextView(rows.getContext());
        row.setText(text);
        row.setTypeface(UiUtils.getRegularTypeface());
        row.setTextSize(16f);
        row.setPadding(0, UiUtils.dpToPx(8), 0, UiUtils.dpToPx(8));
        rows.addView(row);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only when the host is an AppCompatActivity that has an action bar;
        // otherwise the title is left as it is.
        if (getActivity() instanceof AppCompatActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(StringRes.chatDetailsTitle);
        }
    }

    /**
     * Back shows the chat again in this fragment's place.
     */
    @Override
    public boolean isBackEnabled() {
        // Returning false tells the caller that this fragment did not handle back, either because
        // it is detached or because it has no chat id to return to.
        if (getActivity() == null || chatId == null) {
            return false;
        }
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("chid", chatId);
        fragment.setArguments(args);
        // The chat is tagged with its class name, so it can be found later by that tag.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(IdRes.fragmentContainer, fragment, ChatFragment.class.getName()).commit();
        return true;
    }
}
