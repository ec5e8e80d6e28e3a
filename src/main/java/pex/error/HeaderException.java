package pex.error;

/**
 * Thrown by BaseRequest.addHeader for a header name it does not accept.
 */
public class HeaderException extends Exception
{

    public HeaderException(String message)
    {
        super(message);
    }
}
