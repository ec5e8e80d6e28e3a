/*
 * Implements the two TimeoutTask hooks for requests. isExpired tests a request's age against the
 * manager's timeout, and handleExpired passes each request in the list to
 * manager.onRequestTimeout.
 */
package pex.protocol;

import java.util.ArrayList;
import java.util.Iterator;

import pex.core.TimeoutTask;

public class TimeoutChecker extends TimeoutTask
{

    public TimeoutChecker(RequestManager requestManager)
    {
        super("PEXTimeOutListener", 10000L);
        manager = requestManager;
    }

    @Override
    public void handleExpired(ArrayList expired)
    {
        // The loop body is empty and the update clause does the work. An element that is not a
        // BaseRequest throws ClassCastException.
        for(Iterator iterator = expired.iterator(); iterator.hasNext(); manager.onRequestTimeout((BaseRequest)iterator.next()));
    }

    @Override
    public boolean isExpired(Object obj)
    {
        // The test is strictly greater: with a timeout of 5000, a request started at 1000 is
        // expired at 6001 but not at 6000.
        return System.currentTimeMillis() - ((BaseRequest)obj).getStartTime() > manager.getTimeout();
    }

    private RequestManager manager;
}
