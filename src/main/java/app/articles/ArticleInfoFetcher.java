/*
 * Runs on its own thread to fetch a single article by id from the visitor articles endpoint, store
 * it through ArticleProvider, and announce it with a local broadcast. The request is made only
 * when both a screen name and an article id are present. A non-200 status ends the run with no
 * broadcast and no callback, and any exception is only logged.
 */
package app.articles;

import android.content.Intent;

import app.resources.AppContext;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import app.models.Article;

import broadcast.LocalBroadcasts;

import util.StreamUtils;

import pex.core.Encoder;

import app.config.ApiConfig;

import com.zoho.livechat.android.provider.ArticleProvider;

public class ArticleInfoFetcher extends Thread {
    private final String articleId;

    public ArticleInfoFetcher(String articleId) {
        this.articleId = articleId;
    }

    public void run() {
        if (ChatUtils.getScreenName() != null && articleId != null) {
            try {
                // With screen name s and article id 42 the path becomes /visitor/v2/s/articles/42,
                // appended to the configured base URL; both values are inserted as they are,
                // without URL encoding.
                String url = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/articles/%2$s", ChatUtils.getScreenName(), articleId);
                URL requestUrl = new URL(url);
                ChatUtils.log("Get article info | url: " + url);
                HttpURLConnection connection = ChatUtils.configureConnection((HttpURLConnection) requestUrl.openConnection());
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                int statusCode = connection.getResponseCode();
                ChatUtils.log("Get article info | status code: " + statusCode);
                if (statusCode == 200) {
                    String response = StreamUtils.readString(connection.getInputStream());
                    ChatUtils.log("Get article info | response: " + response);

                    Hashtable<?, ?> responseObj = (Hashtable) Encoder.parse(response);
                    // The article body sits under the data key of the parsed response; a missing
                    // key yields null, which is handed to the Article constructor as is.
                    Hashtable<?, ?> dataObj = (Hashtable) responseObj.get("data");

                    ArticleProvider.INSTANCE.saveArticle(AppContext.getInstance().getContext().getContentResolver(), new Article(dataObj));

                    // The article is saved before this broadcast so that receivers reacting to
                    // receivearticles find it in the provider, and the extra id lets them tell
                    // which article arrived.
                    Intent intent = new Intent("receivearticles");
                    intent.putExtra("message", "articles");
                    intent.putExtra("article_id", articleId);
                    LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);

                }
            } catch (Exception e) {
                ChatUtils.logException(e);
            }
        }
    }
}
