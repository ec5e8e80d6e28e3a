/*
 * Wraps an int result value that toString prints in decimal. Only DEFAULT (0), ERROR (3) and
 * TIMEOUT (4) are kept as constants. The public constructor lets callers build any value.
 */
package pex.protocol;

public class ResultCode
{
    public static final ResultCode DEFAULT = new ResultCode(0);
    public static final ResultCode ERROR;
    public static final ResultCode TIMEOUT;

    static
    {
        new ResultCode(1);
        new ResultCode(2);
        ERROR = new ResultCode(3);
        TIMEOUT = new ResultCode(4);
        new ResultCode(-1);
    }

    public ResultCode(int i)
    {
        value = i;
    }

    public int getValue()
    {
        return value;
    }

    public String toString()
    {
        return (new StringBuilder()).append("").append(value).toString();
    }

    private int value;
}
