package app.resources;

import android.content.Context;

/**
 * Holds the application context for code that runs outside an activity, such as the fetcher
 * threads. Each activity of the module sets it
 * when it is created.
 */
public class AppContext {
    private static final AppContext instance = new AppContext();
    private Context context;

    public static AppContext getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }
}
