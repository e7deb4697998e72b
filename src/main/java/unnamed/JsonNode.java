/*
 * Parses JSON text into a tree by recursive descent, with its static helpers sharing one position
 * counter held in a one-element int array. Each object maps its keys to strings, nested JsonNode
 * objects, JsonArray lists, or a marker for null. Numbers, true and false are stored as the text
 * they had, after a check that a number parses. Readers look a key up and then cast or parse its
 * value, throwing when the key is missing.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A JSON object, parsed from the service's answer. Strings, numbers, true and false are kept as
 * their text. Reading a key that is missing, or malformed text, throws.
 */
public final class JsonNode
{
    /**
     * Marks a JSON null, because a Hashtable cannot hold a null value; getString turns it back
     * into null.
     */
    private static final Object NULL = new Object();
    private Hashtable values = new Hashtable();

    public JsonNode(String text)
    {
        // A one-element array, so that each helper can advance the shared position.
        int[] pos = new int[] {0};
        if (skipSpace(text, pos) != '{')
        {
            throw new IllegalArgumentException("not an object");
        }
        // Only the first object is parsed; any text after its closing brace is ignored.
        parseObject(text, pos, this);
    }

    private JsonNode()
    {
    }

    /**
     * Gives a JSON null as null.
     */
    public String getString(String key)
    {
        Object value = get(key);
        return value == NULL ? null : value.toString();
    }

    public int getInt(String key)
    {
        // A stored number with a fraction, such as 3.0, throws NumberFormatException here.
        return Integer.parseInt(getString(key));
    }

    public JsonNode getObject(String key)
    {
        // A key that holds another kind of value throws ClassCastException.
        return (JsonNode)get(key);
    }

    public JsonArray getArray(String key)
    {
        return (JsonArray)get(key);
    }

    private Object get(String key)
    {
        Object value = values.get(key);
        // The table never holds null, so null here means the key is absent; a JSON null is stored
        // as the NULL marker instead.
        if (value == null)
        {
            throw new IllegalArgumentException("no " + key);
        }
        return value;
    }

    private static void parseObject(String text, int[] pos, JsonNode node)
    {
        // Steps past the opening brace, which the caller has already checked.
        pos[0]++;
        if (skipSpace(text, pos) == '}')
        {
            pos[0]++;
            return;
        }
        do
        {
            if (skipSpace(text, pos) != '"')
            {
                throw new IllegalArgumentException("no key at " + pos[0]);
            }
            String key = parseString(text, pos);
            expect(text, pos, ":");
            // A repeated key keeps the later value.
            node.values.put(key, parseValue(text, pos));
        }
        while (expect(text, pos, ",}") == ',');
    }

    private static Object parseValue(String text, int[] pos)
    {
        char c = skipSpace(text, pos);
        if (c == '{')
        {
            JsonNode node = new JsonNode();
            parseObject(text, pos, node);
            return node;
        }
        if (c == '[')
        {
            Vector items = new Vector();
            pos[0]++;
            // An empty array closes at once. Otherwise values are read until a ']' comes in place
            // of a ','.
            if (skipSpace(text, pos) == ']')
            {
                pos[0]++;
            }
            else
            {
                do
                {
                    items.addElement(parseValue(text, pos));
                }
                while (expect(text, pos, ",]") == ',');
            }
            return new JsonArray(items);
        }
        if (c == '"')
        {
            return parseString(text, pos);
        }
        int start = pos[0];
        // A bare word runs until a delimiter or whitespace; in {"n":12}, for example, the value is
        // the text 12.
        while (pos[0] < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos[0])) < 0)
        {
            pos[0]++;
        }
        String word = text.substring(start, pos[0]);
        if (word.equals("null"))
        {
            return NULL;
        }
        if (!word.equals("true") && !word.equals("false"))
        {
            // The result is dropped; this only rejects malformed words, since any word other than
            // true, false and null must parse as a number.
            Double.parseDouble(word);
        }
        return word;
    }

    private static String parseString(String text, int[] pos)
    {
        StringBuffer result = new StringBuffer();
        pos[0]++;
        char c;
        // Each char is consumed as it is read, and the loop test consumes the closing quote.
        while ((c = text.charAt(pos[0]++)) != '"')
        {
            if (c == '\\')
            {
                c = text.charAt(pos[0]++);
                if (c == 'u')
                {
                    c = (char)Integer.parseInt(text.substring(pos[0], pos[0] + 4), 16);
                    pos[0] += 4;
                }
                else if ("bfnrt".indexOf(c) >= 0)
                {
                    // Any other escaped char, such as a quote, a backslash or a slash, stands for
                    // itself.
                    c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
            }
            result.append(c);
        }
        return result.toString();
    }

    private static char expect(String text, int[] pos, String allowed)
    {
        char c = skipSpace(text, pos);
        if (allowed.indexOf(c) < 0)
        {
            throw new IllegalArgumentException("expected " + allowed + " at " + pos[0]);
        }
        // Consumes the matched char and returns it, so that callers can loop while it is ','.
        pos[0]++;
        return c;
    }

    private static char skipSpace(String text, int[] pos)
    {
        // Reading past the end throws StringIndexOutOfBoundsException, which ends the parse of
        // truncated text.
        while (" \t\r\n".indexOf(text.charAt(pos[0])) >= 0)
        {
            pos[0]++;
        }
        return text.charAt(pos[0]);
    }
}
