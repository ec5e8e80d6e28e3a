package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.resources.AppContext;

/**
 * Whether the device has a network connection, read from Android's ConnectivityManager, and the
 * background thread the chat runs its service calls on.
 */
public class ConnectionMonitor {
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    private static final ConnectionMonitor instance = new ConnectionMonitor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private boolean watching = false;

    public static ConnectionMonitor getInstance() {
        return instance;
    }

    private static ConnectivityManager manager() {
        Context context = AppContext.getInstance().getContext();
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ConnectionState getState() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    /**
     * Runs tasks one after another, in the order they are handed in.
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Runs the task each time the device's default network becomes available; registered once.
     */
    public synchronized void watch(final Runnable onConnected) {
        ConnectivityManager manager = manager();
        if (watching || manager == null) {
            return;
        }
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onConnected.run();
            }
        });
        watching = true;
    }
}
