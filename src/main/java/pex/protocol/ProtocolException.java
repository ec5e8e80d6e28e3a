/*
 * A Throwable whose getMessage returns the message given to its constructor.
 */
package pex.protocol;

public class ProtocolException extends Throwable
{

    public ProtocolException(int code, String message)
    {
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    private String message;
}
