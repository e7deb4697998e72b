package unnamed;

/**
 * One photo of an album. sizedView is the URL of the view sized for the screen, thumbnail that
 * of the thumbnail; createTime is in milliseconds, as text.
 */
public final class Photo
{
    private int index;
    private String picId;
    private String createTime;
    private String title;
    private String memo;
    private String sizedView;
    private String thumbnail;

    public int getIndex()
    {
        return index;
    }

    public void setIndex(int index)
    {
        this.index = index;
    }

    public String getPicId()
    {
        return picId;
    }

    public void setPicId(String picId)
    {
        this.picId = picId;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getMemo()
    {
        return memo;
    }

    public void setMemo(String memo)
    {
        this.memo = memo;
    }

    public String getSizedView()
    {
        return sizedView;
    }

    public void setSizedView(String sizedView)
    {
        this.sizedView = sizedView;
    }

    public String getThumbnail()
    {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail)
    {
        this.thumbnail = thumbnail;
    }
}
