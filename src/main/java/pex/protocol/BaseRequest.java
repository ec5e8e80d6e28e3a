/*
 * Holds the shared state of one outgoing request: a generated id, a numeric type, the data object,
 * X- headers, options, a listener, a payload and a status. Subclasses supply getOperation, and
 * toParams folds the id, the operation, the data and any non-empty headers and options into one
 * Hashtable, which toString also prints. startTime is fixed at construction and read through
 * getStartTime, which TimeoutChecker uses to measure a request's age.
 */
package pex.protocol;

import java.util.Hashtable;

import pex.error.HeaderException;
import pex.util.IdGenerator;

public abstract class BaseRequest
{

    protected BaseRequest(int i, Object obj)
    {
        payload = null;
        listener = null;
        status = 0;
        id = IdGenerator.next();
        type = i;
        // Set once here and never changed by this class, so age is counted from construction.
        startTime = System.currentTimeMillis();
        data = obj;
        headers = new Hashtable();
        options = new Hashtable();
    }

    public void addHeader(String name, String value)
        throws HeaderException
    {
        // The prefix test is case-sensitive, so "x-foo" throws HeaderException, and a null name
        // throws NullPointerException. Adding an existing name replaces its value.
        if(!name.startsWith("X-"))
            throw new HeaderException((new StringBuilder()).append("Unable to add Header ").append(name).append(", (Why? : Only X-* headers supported)").toString());
        else
            headers.put(name, value);
    }

    protected long getStartTime()
    {
        return startTime;
    }

    protected RequestListener getListener()
    {
        return listener;
    }

    protected String getId()
    {
        return id;
    }

    protected Hashtable toParams()
    {
        Hashtable hashtable = new Hashtable();
        hashtable.put("i", id);
        hashtable.put("o", getOperation());
        // Keys are single letters. "h" and "c" are left out when empty, but "d" is always put, so
        // null data makes Hashtable.put throw NullPointerException.
        if(!headers.isEmpty())
            hashtable.put("h", headers);
        hashtable.put("d", data);
        if(!options.isEmpty())
            hashtable.put("c", options);
        return hashtable;
    }

    protected abstract String getOperation();

    protected ValueList getPayload()
    {
        return payload;
    }

    protected int getStatus()
    {
        return status;
    }

    /**
     * These checks compare the status that setStatus sets.
     */
    protected boolean isCompleted()
    {
        return status == 4;
    }

    protected boolean isWaiting()
    {
        return status == 2;
    }

    protected boolean isInitial()
    {
        return status == 1;
    }

    public void setListener(RequestListener requestListener)
    {
        listener = requestListener;
    }

    public void setPayload(ValueList valueList)
    {
        payload = valueList;
    }

    protected void setStatus(int i)
    {
        status = i;
    }

    public String toString()
    {
        return (new StringBuilder()).append("").append(toParams()).toString();
    }

    private Hashtable headers;
    private ValueList payload;
    private RequestListener listener;
    private String id;
    private int type;
    private int status;
    private Object data;
    private Hashtable options;
    private long startTime;
}
