/*
 * Fetches the app's categories from the visitor API. On a 200 response, it replaces every row of
 * the local categories table with the returned id and name pairs, marks categories as loaded in
 * ChatSession and then broadcasts. Any other status leaves the table, the flag and receivers
 * untouched. Exceptions are logged and swallowed, so the broadcast is the only sign of success.
 */
package app.articles;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import app.config.ApiConfig;
import app.resources.AppContext;

import broadcast.LocalBroadcasts;

import com.zoho.livechat.android.provider.ChatContracts;

import pex.core.Encoder;

import util.StreamUtils;

/**
 * Background thread that reloads the article categories and announces them with a local
 * "receivearticles" broadcast.
 */
public class BackgroundTask extends Thread {
    public void run() {
        try {
            String url = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/categories?app_id=%2$s", ChatUtils.getScreenName(), ChatUtils.getAppId());
            HttpURLConnection connection = ChatUtils.configureConnection((HttpURLConnection) new URL(url).openConnection());
            // Allows 30 seconds each for connecting and for reading, so a stalled server ends the
            // thread with an exception instead of leaving it waiting.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // Only 200 counts; for example, a 201 or 304 skips the whole refresh and logs nothing.
            if (connection.getResponseCode() == 200) {
                Hashtable<?, ?> response = (Hashtable) Encoder.parse(StreamUtils.readString(connection.getInputStream()));
                ContentResolver resolver = AppContext.getInstance().getContext().getContentResolver();
                // Deleting first leaves the table holding exactly the server's categories. If an
                // insert throws partway, the table stays partial and no broadcast is sent.
                resolver.delete(ChatContracts.CategoriesTable.CONTENT_URI, null, null);
                for (Object item : (ArrayList<?>) response.get("data")) {
                    Hashtable<?, ?> category = (Hashtable) item;
                    ContentValues values = new ContentValues();
                    values.put("ID", ChatUtils.getString(category.get("id")));
                    values.put("NAME", ChatUtils.getString(category.get("name")));
                    resolver.insert(ChatContracts.CategoriesTable.CONTENT_URI, values);
                }
                // Set before the broadcast, so receivers that react to it already see the
                // categories as loaded.
                ChatSession.setCategoriesLoaded();
                Intent intent = new Intent("receivearticles");
                intent.putExtra("message", "articles");
                LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            // Network, parse and cast failures all end here, with nothing broadcast.
            ChatUtils.logException(e);
        }
    }
}
