/*
 * Fetches the article list, optionally narrowed to one category and capped by a limit, replaces
 * the locally stored articles for that category with the result, and reports back. On a 200
 * response whose object field is list, earlier articles are deleted, each returned entry is saved
 * through ArticleProvider, and the optional FAQListener receives the stored articles or a 608
 * failure. Any 200 response then triggers the loaded notice and a receivearticles broadcast. Error
 * responses are examined only to map invalid-category errors to 608, and exceptions become a 600
 * failure.
 */
package app.articles;

import android.content.Intent;

import com.zoho.livechat.android.listeners.FAQListener;

import app.resources.AppContext;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import app.models.Article;

import broadcast.LocalBroadcasts;

import util.StreamUtils;

import pex.core.Encoder;

import app.config.ApiConfig;

import com.zoho.livechat.android.provider.ArticleProvider;

public class ArticleListFetcher extends Thread {
    /**
     * Null or empty leaves the category out of the URL, but an empty string is still non-null, so
     * it goes through the category check when success is reported.
     */
    private String categoryId;
    /**
     * Zero leaves the limit parameter out of the URL entirely.
     */
    private int limit;
    /**
     * Stays null with the two-argument constructor, in which case results are only stored and
     * broadcast.
     */
    private FAQListener listener = null;

    public ArticleListFetcher(String category_id, int limit) {
        this.categoryId = category_id;
        this.limit = limit;
    }

    public ArticleListFetcher(String category_id, int limit, FAQListener listener) {
        this.categoryId = category_id;
        this.limit = limit;
        this.listener = listener;
    }

    public void run() {
        if (ChatUtils.getScreenName() != null) {
            try {
                String baseUrl = ApiConfig.getBaseUrl() + String.format("/visitor/v2/%1$s/articles", ChatUtils.getScreenName());
                // For category c1 and limit 10 the query becomes app_id, then
                // &category_id=c1&limit=10; the values are appended without URL encoding.
                String url = baseUrl + "?app_id=" + ChatUtils.getAppId();
                if (categoryId != null && categoryId.length() > 0) {
                    url += ("&category_id=" + this.categoryId);
                }
                if (limit != 0) {
                    url += ("&limit=" + this.limit);
                }

                URL requestUrl = new URL(url);
                ChatUtils.log("Get articles | url: " + url);
                HttpURLConnection connection = ChatUtils.configureConnection((HttpURLConnection) requestUrl.openConnection());
                connection.setConnectTimeout(30000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                int statusCode = connection.getResponseCode();
                ChatUtils.log("Get articles | status code: " + statusCode);
                if (statusCode == 200) {
                    String response = StreamUtils.readString(connection.getInputStream());
                    Hashtable<?, ?> responseObj = (Hashtable) Encoder.parse(response);
                    String objectType = ChatUtils.getString(responseObj.get("object"));
                    ChatUtils.log("Get articles | object type: " + objectType);
                    // Only a response typed as list replaces stored data; any other object type
                    // skips the delete, the save and the callback but still reaches the loaded
                    // notice and broadcast below.
                    if ("list".equalsIgnoreCase(objectType)) {
                        // Old articles for the category are removed before the new ones are saved,
                        // so entries the server no longer returns do not linger; if data is
                        // absent, the category ends up empty.
                        ChatUtils.deleteArticles(this.categoryId);
                        ChatUtils.log("Deleting previous articles | category_id : " + this.categoryId);
                        ArrayList<Hashtable<?, ?>> articles = (ArrayList) responseObj.get("data");
                        if (articles != null) {
                            ChatUtils.log("Get articles | total_count : " + articles.size());

                            for (int i = 0; i < articles.size(); i++) {
                                Hashtable<?, ?> articleObj = articles.get(i);
                                ArticleProvider.INSTANCE.saveArticle(AppContext.getInstance().getContext().getContentResolver(), new Article(articleObj));
                            }

                        }
                        if (listener != null) {
                            // With no category, success returns every stored article; with one,
                            // the category must be present locally after saving, otherwise the
                            // listener gets 608 even though the request itself succeeded.
                            if (this.categoryId == null) {
                                listener.onSuccess(ChatUtils.getArticles(null));
                            } else {
                                if (!ChatUtils.isCategoryPresent(categoryId)) {
                                    listener.onFailure(608, "invalid category id");
                                } else {
                                    listener.onSuccess(ChatUtils.getArticles(categoryId));
                                }
                            }
                        }
                    }

                    ChatSession.onArticlesLoaded(this.categoryId);

                    Intent intent = new Intent("receivearticles");
                    intent.putExtra("message", "articles");
                    LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);
                } else {
                    // Non-200 bodies are read from the error stream; only two error shapes lead to
                    // a callback, and every other error ends the run without notifying the
                    // listener.
                    String response = StreamUtils.readString(connection.getErrorStream());
                    Hashtable<?, ?> responseObj = (Hashtable) Encoder.parse(response);
                    if (responseObj.containsKey("error")) {
                        Hashtable<?, ?> error = (Hashtable) responseObj.get("error");
                        if (error.containsKey("code")) {
                            // Code 17001 with the message Invalid Category Id, or code 1007 naming
                            // the category_id param, both become failure 608.
                            if (17001 == ChatUtils.toNumber(error.get("code")).intValue()) {
                                if (error.containsKey("message") && "Invalid Category Id".equalsIgnoreCase(ChatUtils.getString(error.get("message")))) {
                                    if (listener == null) {
                                        return;
                                    }
                                    listener.onFailure(608, "invalid category id");
                                }
                            } else {
                                if (1007 == ChatUtils.toNumber(error.get("code")).intValue() && "category_id".equalsIgnoreCase(ChatUtils.getString(error.get("param")))) {
                                    if (listener == null) {
                                        return;
                                    }
                                    listener.onFailure(608, "invalid category id");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Network and parse failures are logged and reported to the listener.
                ChatUtils.logException(e);
                // Failures from building the URL, connecting, parsing or casting all land here,
                // possibly after some articles were already deleted or saved, and the listener
                // receives code 600.
                if (listener != null) {
                    listener.onFailure(600, "articles cannot be fetched now");
                }
            }
        }
    }
}
