package pex.protocol;

import java.util.Hashtable;

/**
 * Watches the requests handed to it. One still there after the timeout is dropped and reported
 * once to its listener, as a response with code ResultCode.TIMEOUT.
 */
public class RequestManager
{

    public RequestManager(long timeout)
    {
        this.timeout = timeout;
        checker = new TimeoutChecker(this);
        checker.start();
    }

    public void add(BaseRequest request, RequestListener listener)
    {
        request.setListener(listener);
        checker.watch(request);
    }

    long getTimeout()
    {
        return timeout;
    }

    void onRequestTimeout(BaseRequest request)
    {
        if(request.getListener() == null)
            return;
        Hashtable response = new Hashtable();
        response.put("c", Integer.valueOf(ResultCode.TIMEOUT.getValue()));
        response.put("m", "Request " + request.getId() + " timed out");
        request.getListener().onResponse(new ParsedResponse(response));
    }

    private long timeout;
    private TimeoutChecker checker;
}
