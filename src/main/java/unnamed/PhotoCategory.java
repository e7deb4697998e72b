package unnamed;

import java.util.Vector;

/**
 * An album, and the photos of it that a list returned, in order. count is the number of photos
 * that the album has in all.
 */
public final class PhotoCategory
{
    private int index;
    private int count;
    private String id;
    private String createTime;
    private String name;
    private String memo;
    private String cover;
    private String visible;
    private Vector photos = new Vector();

    public int getIndex()
    {
        return index;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getMemo()
    {
        return memo;
    }

    public void setMemo(String memo)
    {
        this.memo = memo;
    }

    public String getCover()
    {
        return cover;
    }

    public void setCover(String cover)
    {
        this.cover = cover;
    }

    public String getVisible()
    {
        return visible;
    }

    public void setVisible(String visible)
    {
        this.visible = visible;
    }

    public void addPhoto(Photo photo)
    {
        photos.addElement(photo);
    }

    /**
     * Empties the photos only; the album's fields and count stay.
     */
    public void clearPhotos()
    {
        photos.removeAllElements();
    }

    public int getReturnedCount()
    {
        return photos.size();
    }

    /**
     * The ids of the photos held, in order; empty when there are none.
     */
    public String[] getPhotoKeys()
    {
        String[] keys = new String[photos.size()];
        for (int i = 0; i < keys.length; i++)
        {
            keys[i] = ((Photo)photos.elementAt(i)).getPicId();
        }
        return keys;
    }

    public Photo getPhoto(String picId)
    {
        for (int i = 0; i < photos.size(); i++)
        {
            Photo photo = (Photo)photos.elementAt(i);
            if (photo.getPicId().equals(picId))
            {
                return photo;
            }
        }
        return null;
    }
}
