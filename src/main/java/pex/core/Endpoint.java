package pex.core;

/**
 * The host a MethodRequest is addressed to.
 */
public class Endpoint
{

    public Endpoint(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    private String host;
}
