package unnamed;

import java.util.Vector;

/**
 * The albums that a list returned, in order, and the number of albums that the user has in all.
 */
public final class CategoryResult
{
    private int total;
    private int page;
    private Vector categories = new Vector();

    public int getTotal()
    {
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }

    public int getPage()
    {
        return page;
    }

    public void add(PhotoCategory category)
    {
        categories.addElement(category);
    }

    /**
     * Empties the albums only; the total stays.
     */
    public void clear()
    {
        categories.removeAllElements();
    }

    public int getReturnedCount()
    {
        return categories.size();
    }

    /**
     * The ids of the albums held, in order; empty when there are none.
     */
    public String[] getIds()
    {
        String[] ids = new String[categories.size()];
        for (int i = 0; i < ids.length; i++)
        {
            ids[i] = ((PhotoCategory)categories.elementAt(i)).getId();
        }
        return ids;
    }

    public PhotoCategory getCategory(String id)
    {
        for (int i = 0; i < categories.size(); i++)
        {
            PhotoCategory category = (PhotoCategory)categories.elementAt(i);
            if (category.getId().equals(id))
            {
                return category;
            }
        }
        return null;
    }
}
