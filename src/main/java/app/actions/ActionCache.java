/*
 * Keeps the action button states in one static list. It is loaded from a private SharedPreferences
 * file on the first read and rewritten as JSON through Encoder on every set. Reads return a new
 * list holding the same tables. Writes build a new list from the caller's tables and then persist
 * it. getAll, getActions, save(list) and saveActions only forward to the two synchronized methods.
 * While AppContext has no context, nothing is saved, but the in-memory list still changes.
 */
package app.actions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import app.resources.ActionEntry;
import app.resources.AppContext;
import pex.core.Encoder;

/**
 * The states of the custom action buttons: a list of one-key tables, each mapping a message id to
 * the ActionEntry of one button. It is kept in memory and saved to the app's preferences (without
 * the entries' timers), so a state outlives the chat window.
 */
public class ActionCache {
    private static final String PREFERENCES = "action_cache", KEY = "actions";
    /**
     * Null until the first read fills it from load; after that, only setCachedActions replaces it.
     */
    private static ArrayList<Hashtable<String, ActionEntry>> actions;

    /**
     * A copy of the list; changes take effect through setCachedActions.
     */
    public static synchronized <T extends Hashtable> ArrayList<T> getCachedActions() {
        if (actions == null) {
            actions = load();
        }
        // The raw cast lets callers choose the table type. Only the list is copied, so the tables
        // inside are the same objects the cache holds.
        return new ArrayList<>((ArrayList<T>) (ArrayList) actions);
    }

    public static synchronized void setCachedActions(ArrayList<? extends Hashtable> list) {
        // A new list is built, so later changes to the caller's list do not reach the cache; a
        // null list clears every state.
        actions = new ArrayList<>();
        if (list != null) {
            for (Hashtable table : list) {
                actions.add((Hashtable<String, ActionEntry>) table);
            }
        }
        save();
    }

    public static <T extends Hashtable> ArrayList<T> getAll() {
        return getCachedActions();
    }

    public static void save(ArrayList<? extends Hashtable> list) {
        setCachedActions(list);
    }

    public static <T extends Hashtable> ArrayList<T> getActions() {
        return getCachedActions();
    }

    public static void saveActions(ArrayList<? extends Hashtable> list) {
        setCachedActions(list);
    }

    private static SharedPreferences preferences() {
        Context context = AppContext.getInstance().getContext();
        // Null while there is no context; load then returns an empty list and save returns without
        // writing.
        return context != null ? context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
    }

    private static ArrayList<Hashtable<String, ActionEntry>> load() {
        ArrayList<Hashtable<String, ActionEntry>> list = new ArrayList<>();
        SharedPreferences preferences = preferences();
        String json = preferences != null ? preferences.getString(KEY, null) : null;
        if (json == null) {
            return list;
        }
        // The stored JSON is an array of objects, each mapping message ids to an entry's fields,
        // which is the shape save writes.
        for (Object item : (ArrayList) Encoder.parse(json)) {
            Hashtable<String, ActionEntry> table = new Hashtable<>();
            for (Object entry : ((Hashtable) item).entrySet()) {
                Map.Entry pair = (Map.Entry) entry;
                Hashtable values = (Hashtable) pair.getValue();
                // in_progress counts only when it was stored as true; start_time becomes 0 when
                // missing or not a number. The last argument is null because timers are never
                // saved.
                table.put((String) pair.getKey(), new ActionEntry(text(values, "chat_id"), text(values, "card_id"),
                        text(values, "name"), text(values, "label"), text(values, "client_action_name"),
                        Boolean.TRUE.equals(values.get("in_progress")), text(values, "status"),
                        text(values, "status_message"), values.get("start_time") instanceof Number ? ((Number) values.get("start_time")).longValue() : 0L, null));
            }
            list.add(table);
        }
        return list;
    }

    private static String text(Hashtable values, String key) {
        Object value = values.get(key);
        // A missing key stays null instead of becoming the text "null"; a stored number comes back
        // as its string form.
        return value != null ? String.valueOf(value) : null;
    }

    private static void save() {
        SharedPreferences preferences = preferences();
        // With no preferences, the new state lives only in memory until a later save finds a
        // context.
        if (preferences == null) {
            return;
        }
        ArrayList<Hashtable<String, Hashtable<String, Object>>> list = new ArrayList<>();
        for (Hashtable<String, ActionEntry> table : actions) {
            // Null tables are skipped, so the saved array can be shorter than the list in memory.
            if (table == null) {
                continue;
            }
            Hashtable<String, Hashtable<String, Object>> item = new Hashtable<>();
            for (Map.Entry<String, ActionEntry> pair : table.entrySet()) {
                ActionEntry entry = pair.getValue();
                Hashtable<String, Object> values = new Hashtable<>();
                put(values, "chat_id", entry.chatId);
                put(values, "card_id", entry.cardId);
                put(values, "name", entry.name);
                put(values, "label", entry.label);
                put(values, "client_action_name", entry.clientActionName);
                // in_progress and start_time are always written, while strings are written only
                // when not null; load reads missing keys back as null.
                values.put("in_progress", entry.inProgress);
                put(values, "status", entry.status);
                put(values, "status_message", entry.statusMessage);
                values.put("start_time", entry.startTime);
                item.put(pair.getKey(), values);
            }
            list.add(item);
        }
        // apply writes in the background, but the static list already holds the new state, so
        // later reads see it at once.
        preferences.edit().putString(KEY, Encoder.serialize(list)).apply();
    }

    private static void put(Hashtable<String, Object> values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }
}
