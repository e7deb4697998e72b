package com.sonyericsson.sinaalbum;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The caller's folder for transfers, given by the context URL of a download or upload. It is held
 * open, created when missing, from construction until close; downloaded pictures are written
 * into it as new files.
 */
public final class ServerSession
{
    private String folderUrl;
    private FileConnection folder = null;

    public ServerSession(String baseUrl)
    {
        this.folderUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        try
        {
            this.folder = (FileConnection)Connector.open(this.folderUrl, Connector.READ_WRITE);
            if (!this.folder.exists())
            {
                this.folder.mkdir();
            }
        }
        catch (Exception ex)
        {
            Logger.log("Open folder error: " + ex.toString());
        }
    }

    /**
     * Writes the data as a new file in the folder and returns its URL.
     */
    public String writeFile(byte[] data) throws Exception
    {
        FileConnection fc = null;
        try
        {
            String fileUrl;
            for (int i = 1; ; i++)
            {
                fileUrl = this.folderUrl + "sina_" + i + ".jpg";
                fc = (FileConnection)Connector.open(fileUrl, Connector.READ_WRITE);
                if (!fc.exists())
                {
                    break;
                }
                fc.close();
            }
            fc.create();
            OutputStream os = fc.openOutputStream();
            os.write(data);
            os.close();
            return fileUrl;
        }
        finally
        {
            if (fc != null)
            {
                fc.close();
            }
        }
    }

    public void close()
    {
        try
        {
            if (this.folder != null)
            {
                this.folder.close();
            }
        }
        catch (Exception ex)
        {
            // IGNORE
        }
        this.folder = null;
    }
}
