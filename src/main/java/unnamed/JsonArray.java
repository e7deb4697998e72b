package unnamed;

import java.util.Vector;

/**
 * A JSON array of objects, as the service's record lists are.
 */
public final class JsonArray
{
    private Vector items;

    JsonArray(Vector items)
    {
        this.items = items;
    }

    public int size()
    {
        return items.size();
    }

    public JsonNode get(int index)
    {
        return (JsonNode)items.elementAt(index);
    }
}
