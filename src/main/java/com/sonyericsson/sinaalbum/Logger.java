package com.sonyericsson.sinaalbum;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Appends log lines to a file through FileConnection. Nothing is written while the level is 0 or
 * below; the file is opened at the first line and kept open until close.
 */
public final class Logger
{
    private static String logFile = null;
    private static int level = 0;
    private static FileConnection connection = null;
    private static OutputStream output = null;

    public static void setLogFile(String url)
    {
        logFile = url;
    }

    public static void setLevel(int newLevel)
    {
        level = newLevel;
    }

    public static synchronized void log(String line)
    {
        if (level <= 0 || logFile == null)
        {
            return;
        }
        try
        {
            if (output == null)
            {
                connection = (FileConnection)Connector.open(logFile, Connector.READ_WRITE);
                if (!connection.exists())
                {
                    connection.create();
                }
                output = connection.openOutputStream(connection.fileSize());
            }
            output.write((line + "\r\n").getBytes("UTF-8"));
            output.flush();
        }
        catch (Exception ex)
        {
            // The log is best effort; a missing folder leaves it unwritten.
            close();
        }
    }

    public static synchronized void close()
    {
        try
        {
            if (output != null)
            {
                output.close();
            }
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (Exception ex)
        {
            // IGNORE
        }
        output = null;
        connection = null;
    }
}
