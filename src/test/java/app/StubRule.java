package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import app.articles.ChatSession;
import server.StubServer;

/**
 * Runs the stub server for one test, points the module's base URL at it, and forgets what an
 * earlier test of the same run loaded.
 */
public class StubRule extends ExternalResource {
    public StubServer server;
    private final String data;

    public StubRule() {
        this("/help-data.json");
    }

    public StubRule(String data) {
        this.data = data;
    }

    @Override
    protected void before() throws Throwable {
        server = new StubServer(0, data);
        System.setProperty("base_url", server.getBaseUrl());
        java.lang.reflect.Field loaded = ChatSession.class.getDeclaredField("categoriesLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        java.lang.reflect.Field categories = ChatSession.class.getDeclaredField("loadedCategories");
        categories.setAccessible(true);
        ((HashSet<?>) categories.get(null)).clear();
        // each test is a new visitor session, as a start of the app is
        ChatSession.reset();
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("base_url");
    }

    /**
     * Lays the list out and clicks the row at the position.
     */
    public static void clickRow(androidx.recyclerview.widget.RecyclerView list, int position) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1600, android.view.View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(app.resources.IdRes.listItemLayout).performClick();
    }

    /**
     * Runs the main looper until the condition holds, for at most thirty seconds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
