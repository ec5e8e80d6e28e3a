package com.zoho.livechat.android.ui.activities;

/**
 * The chat window, opened with the extra "chid" ("temp_chid" for a new chat).
 */
public class ChatActivity extends SalesIQActivity {
}
