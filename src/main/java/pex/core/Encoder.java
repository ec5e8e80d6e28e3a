/*
 * parse builds a one-off instance over the text, and every reader only moves its cursor pos
 * forward: value looks at the next non-space character and calls itself for object members and
 * array elements, string for quoted text or number otherwise, while next and skipSpace consume the
 * separators between them. serialize needs no instance: write walks maps, collections and scalars
 * recursively, and quote escapes every key and string. Malformed text ends in an
 * IllegalArgumentException that names the cursor position.
 */
package pex.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The module's JSON codec in plain Java: objects are Hashtables, arrays ArrayLists, numbers
 * Integer, Long or Double. A null member of an object is left out, as Hashtable cannot hold it.
 */
public class Encoder
{

    /**
     * Only whitespace may follow the one top-level value: "1 2" reads 1, skips the space and fails
     * with "Unexpected text" at 2, while an empty or all-space string fails earlier with
     * "Unexpected end".
     */
    public static Object parse(String s)
    {
        Encoder encoder = new Encoder(s);
        Object value = encoder.value();
        encoder.skipSpace();
        if(encoder.pos < s.length())
            throw encoder.error("Unexpected text");
        return value;
    }

    public static String serialize(Object obj)
    {
        StringBuilder sb = new StringBuilder();
        write(sb, obj);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object obj)
    {
        if(obj == null || obj instanceof Boolean || obj instanceof Number)
        {
            sb.append(obj);
        }
        else if(obj instanceof Map)
        {
            sb.append('{');
            // Members come out in the map's own iteration order, and a comma goes only between
            // entries.
            for(Iterator iterator = ((Map)obj).entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iterator.next();
                quote(sb, String.valueOf(entry.getKey()));
                sb.append(':');
                write(sb, entry.getValue());
                if(iterator.hasNext())
                    sb.append(',');
            }
            sb.append('}');
        }
        else if(obj instanceof Collection)
        {
            sb.append('[');
            for(Iterator iterator = ((Collection)obj).iterator(); iterator.hasNext();)
            {
                write(sb, iterator.next());
                if(iterator.hasNext())
                    sb.append(',');
            }
            sb.append(']');
        }
        else
        {
            // Any other object, such as a String, is written as the quoted text of its toString.
            quote(sb, obj.toString());
        }
    }

    private static void quote(StringBuilder sb, String s)
    {
        sb.append('"');
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if(c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if(c == '\n')
                sb.append("\\n");
            else if(c == '\r')
                sb.append("\\r");
            else if(c == '\t')
                sb.append("\\t");
            else if(c < 0x20)
                sb.append(String.format("\\u%04x", (int)c));
            else
                sb.append(c);
        }
        sb.append('"');
    }

    private Encoder(String s)
    {
        text = s;
    }

    private Object value()
    {
        skipSpace();
        if(pos >= text.length())
            throw error("Unexpected end");
        char c = text.charAt(pos);
        if(c == '{')
        {
            pos++;
            Hashtable object = new Hashtable();
            if(!next('}'))
            {
                // Each comma demands another member, so a trailing comma as in {"a":1,} fails with
                // "Expected a name".
                do
                {
                    skipSpace();
                    if(pos >= text.length() || text.charAt(pos) != '"')
                        throw error("Expected a name");
                    String key = string();
                    if(!next(':'))
                        throw error("Expected ':'");
                    Object member = value();
                    // With a repeated name the later value replaces the earlier one, except that a
                    // later null is skipped: {"a":1,"a":null} keeps a=1.
                    if(member != null)
                        object.put(key, member);
                }
                while(next(','));
                if(!next('}'))
                    throw error("Expected ',' or '}'");
            }
            return object;
        }
        if(c == '[')
        {
            pos++;
            ArrayList array = new ArrayList();
            if(!next(']'))
            {
                // Null elements are kept here, unlike null object members. A trailing comma as in
                // [1,] sends ']' to number, which scans nothing and fails with "Bad value".
                do
                    array.add(value());
                while(next(','));
                if(!next(']'))
                    throw error("Expected ',' or ']'");
            }
            return array;
        }
        if(c == '"')
            return string();
        // The literals are matched as prefixes; whatever follows them is left for the caller's
        // separator check or parse's end check to reject.
        if(text.startsWith("true", pos))
        {
            pos += 4;
            return Boolean.TRUE;
        }
        if(text.startsWith("false", pos))
        {
            pos += 5;
            return Boolean.FALSE;
        }
        if(text.startsWith("null", pos))
        {
            pos += 4;
            return null;
        }
        return number();
    }

    private String string()
    {
        StringBuilder sb = new StringBuilder();
        pos++;
        while(true)
        {
            if(pos >= text.length())
                throw error("Unterminated string");
            char c = text.charAt(pos++);
            if(c == '"')
                return sb.toString();
            if(c != '\\')
            {
                sb.append(c);
                continue;
            }
            if(pos >= text.length())
                throw error("Unterminated string");
            c = text.charAt(pos++);
            switch(c)
            {
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            case 'u':
                if(pos + 4 > text.length())
                    throw error("Bad escape");
                try
                {
                    sb.append((char)Integer.parseInt(text.substring(pos, pos + 4), 16));
                }
                catch(NumberFormatException e)
                {
                    throw error("Bad escape");
                }
                pos += 4;
                break;
            // Any other escaped character stands for itself, which covers \", \\ and \/ and also
            // turns an unknown escape such as \q into q.
            default: sb.append(c);
            }
        }
    }

    private Object number()
    {
        int start = pos;
        // Takes the longest run of number characters, checked only by the parsing below: "1-2" is
        // taken whole and fails with "Bad value".
        while(pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
            pos++;
        String s = text.substring(start, pos);
        if(s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
        {
            try
            {
                long l = Long.parseLong(s);
                // Keeps the smallest type that fits: 42 becomes an Integer, while 3000000000
                // changes under the int cast and stays a Long.
                if(l == (int)l)
                    return Integer.valueOf((int)l);
                return Long.valueOf(l);
            }
            catch(NumberFormatException e)
            {
                // Too long for a long: read as a double below.
            }
        }
        try
        {
            // Fractions, exponents and integers beyond a long end here, e.g. 1.5e3 gives 1500.0
            // and 12345678901234567890 gives 1.2345678901234567E19.
            return Double.valueOf(s);
        }
        catch(NumberFormatException e)
        {
            throw error("Bad value");
        }
    }

    private boolean next(char c)
    {
        skipSpace();
        if(pos < text.length() && text.charAt(pos) == c)
        {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpace()
    {
        while(pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private IllegalArgumentException error(String message)
    {
        return new IllegalArgumentException(message + " at " + pos + " in JSON text");
    }

    private final String text;
    private int pos;
}
