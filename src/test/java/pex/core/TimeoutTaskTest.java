/*
 * Checks that a started TimeoutTask hands to handleExpired only the watched items that isExpired
 * accepts: after 200 ms, "old" has arrived exactly once and "fresh" never.
 */
package pex.core;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class TimeoutTaskTest
{

    @Test
    public void handsExpiredItemOverOnce() throws Exception
    {
        final ArrayList handed = new ArrayList();
        TimeoutTask task = new TimeoutTask("test", 10) {
            public void handleExpired(ArrayList expired)
            {
                // Runs on the task's thread, so the list is guarded by the same lock the assertion
                // takes.
                synchronized(handed) { handed.addAll(expired); }
            }

            public boolean isExpired(Object item)
            {
                return !item.equals("fresh");
            }
        };
        task.watch("old");
        task.watch("fresh");
        task.start();
        Thread.sleep(200);
        synchronized(handed) { assertEquals("[old]", handed.toString()); }
    }
}
