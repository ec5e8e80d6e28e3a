package app.utils;

import android.content.Intent;

import java.util.ArrayList;

import app.chat.messaging.QuestionTask;
import app.models.Attachment;
import app.resources.AppContext;
import broadcast.LocalBroadcasts;
import network.ConnectionMonitor;

/**
 * The clock, and the service calls that wait for the connection: tasks queued while the device is
 * offline run in order on ConnectionMonitor's executor once it is connected again.
 */
public class TimeUtils {
    private static final ArrayList<Runnable> queue = new ArrayList<Runnable>();
    private static Attachment pendingAttachment;

    public static Long now() {
        return System.currentTimeMillis();
    }

    /**
     * Makes the queue run by itself whenever the connection comes back.
     */
    public static void prepareQueue() {
        ConnectionMonitor.getInstance().watch(new Runnable() {
            @Override
            public void run() {
                connect();
                Intent intent = new Intent("receivelivechat");
                intent.putExtra("message", "wmsconnect");
                LocalBroadcasts.getInstance(AppContext.getInstance().getContext()).sendBroadcast(intent);
            }
        });
    }

    public static synchronized void enqueue(Runnable task) {
        queue.add(task);
    }

    /**
     * When connected, hands every queued task, oldest first, to the executor.
     */
    public static void connect() {
        if (ConnectionMonitor.getState() != ConnectionMonitor.ConnectionState.CONNECTED) {
            return;
        }
        ArrayList<Runnable> tasks;
        synchronized (TimeUtils.class) {
            tasks = new ArrayList<Runnable>(queue);
            queue.clear();
        }
        for (Runnable task : tasks) {
            ConnectionMonitor.getInstance().getExecutor().execute(task);
        }
    }

    /**
     * Runs what is queued now if the connection is back, and otherwise as soon as it is.
     */
    public static void reconnect() {
        prepareQueue();
        connect();
    }

    /**
     * The oldest task still waiting for the connection, or null.
     */
    public static synchronized Runnable getActiveRequest() {
        return queue.isEmpty() ? null : queue.get(0);
    }

    /**
     * The proactive question still waiting for the connection, or null.
     */
    public static synchronized QuestionTask getActiveTrigger() {
        for (Runnable task : queue) {
            if (task instanceof QuestionTask) {
                return (QuestionTask) task;
            }
        }
        return null;
    }

    /**
     * Keeps a file the visitor chose before the chat existed, to be sent once it is created.
     */
    public static synchronized void setPendingAttachment(Attachment attachment) {
        pendingAttachment = attachment;
    }

    /**
     * The file kept by setPendingAttachment, or null; it is handed out once.
     */
    public static synchronized Attachment takePendingAttachment() {
        Attachment attachment = pendingAttachment;
        pendingAttachment = null;
        return attachment;
    }
}
