package pex.protocol;

import java.util.Hashtable;

public class ParsedResponse
{
    public ParsedResponse(Hashtable hashtable)
    {
        Hashtable hashtable1 = new Hashtable();
        // A missing "c" becomes the text "null", so parseInt throws NumberFormatException.
        int i = Integer.parseInt((new StringBuilder()).append(hashtable.get("c")).toString());
        String s = (String)hashtable.get("m");
        hashtable.remove("c");
        hashtable.remove("m");
    }
}
