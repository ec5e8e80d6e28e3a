package com.zoho.livechat.android.ui.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.articles.ChatUtils;
import app.chat.listeners.ChatActionListener2;
import app.chat.ui2.BaseArticlesFragment;
import app.chat.ui2.ChatFragment;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.R;

/**
 * The chat window, opened with the extra "chid" ("temp_chid" for a new chat).
 */
public class ChatActivity extends SalesIQActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.chatActivity);
        if (savedInstanceState == null) {
            // The fragment's arguments are the intent's extras: chid, and optionally convID,
            // question and join_proactive_chat.
            ChatFragment fragment = new ChatFragment();
            Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(IdRes.fragmentContainer, fragment, ChatFragment.class.getName()).commit();
        }
        // A tap on the action bar of a stored chat shows that chat's details.
        if (ChatUtils.getChat(getIntent().getStringExtra("chid")) != null) {
            findViewById(R.id.action_bar).setOnClickListener(v -> {
                Fragment shown = getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
                if (shown instanceof ChatActionListener2) {
                    ((ChatActionListener2) shown).showChatDetails();
                }
            });
        }
    }

    /**
     * The shown fragment is asked first; only when it has not handled back does the window close.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(IdRes.fragmentContainer);
        if (fragment instanceof BaseArticlesFragment && ((BaseArticlesFragment) fragment).isBackEnabled()) {
            return;
        }
        super.onBackPressed();
    }
}
