/*
 * Reads an integer code from key "c" and removes "c" and "m", which changes the caller's
 * Hashtable.
 */
package pex.protocol;

import java.util.Hashtable;

public class ParsedResponse
{
    public ParsedResponse(Hashtable hashtable)
    {
        // A missing "c" is appended as "null", so parseInt throws NumberFormatException.
        code = Integer.parseInt((new StringBuilder()).append(hashtable.get("c")).toString());
        String s = (String)hashtable.get("m");
        hashtable.remove("c");
        hashtable.remove("m");
    }

    public int getCode()
    {
        return code;
    }

    private int code;
}
