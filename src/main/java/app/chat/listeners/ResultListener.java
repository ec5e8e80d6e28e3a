package app.chat.listeners;

import java.util.Hashtable;

/**
 * Receives the option picked on an options screen: its id and its data.
 */
public interface ResultListener {
    void onResult(String id, Hashtable data);
}
