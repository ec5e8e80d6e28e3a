package pex.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A named background timer that walks the watched items every period. The expired ones leave
 * the watch list and are handed, once and in watch order, to handleExpired on the timer thread.
 */
public abstract class TimeoutTask
{

    protected TimeoutTask(String name, long period)
    {
        this.name = name;
        this.period = period;
    }

    public synchronized void start()
    {
        if(timer != null)
            return;
        timer = new Timer(name, true);
        timer.schedule(new TimerTask() {
            public void run()
            {
                check();
            }
        }, period, period);
    }

    public synchronized void watch(Object item)
    {
        items.add(item);
    }

    private void check()
    {
        ArrayList expired = new ArrayList();
        synchronized(this)
        {
            for(Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                Object item = iterator.next();
                if(isExpired(item))
                {
                    iterator.remove();
                    expired.add(item);
                }
            }
        }
        if(!expired.isEmpty())
            handleExpired(expired);
    }

    public abstract void handleExpired(ArrayList expired);

    public abstract boolean isExpired(Object item);

    private final ArrayList items = new ArrayList();
    private final String name;
    private final long period;
    private Timer timer;
}
