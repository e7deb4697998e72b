/*
 * Runs the download and upload invocations of a shared queue on one worker thread, which the
 * constructor starts. The run method takes the head of the queue under the queue's lock and does
 * the transfer outside it. It then sets the answer args on the invocation, and finishes the
 * invocation when a response is required. A download fetches the picture through the client and
 * writes it into the session's folder, then sets the new file's URL on the invocation. An upload
 * reads the named local file and sends it with the album id and description. The queue object is
 * the single monitor for paused, busy and stopped, and each setter notifies it so that the waiting
 * loop checks again.
 */
package com.sonyericsson.sinaalbum;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import unnamed.Photo;
import unnamed.SinaAlbumClient;

/**
 * Answers the download and upload invocations of the shared queue on its own thread, started by
 * the constructor. Every state change locks on the queue. Nothing is taken while paused, and
 * the manager is ready only when nothing is queued or in transfer.
 */
public final class TransferManager implements Runnable
{
    /**
     * Finishes each invocation that asked for a response, once its args are set.
     */
    private ContentHandlerServer server;
    /**
     * Callers add invocations to this vector; it is also the lock and the wait/notify monitor for
     * the three flags below.
     */
    private Vector queue;
    private ServerSession session;
    private SinaAlbumClient client;
    private boolean paused = false;
    /**
     * True from the moment an invocation leaves the queue until it has been finished, so isReady
     * stays false even though the queue is already empty.
     */
    private boolean busy = false;
    /**
     * Nothing resets this once it is set; a transfer already running still completes before the
     * worker returns.
     */
    private boolean stopped = false;

    public TransferManager(ContentHandlerServer server, Vector queue, ServerSession session, SinaAlbumClient client)
    {
        this.server = server;
        this.queue = queue;
        this.session = session;
        this.client = client;
        // The thread starts before the constructor returns, so run may already be waiting on the
        // queue by the time the caller first uses this object.
        new Thread(this).start();
    }

    /**
     * Wakes the worker after entries have been added; the wait has no timeout, so without a notify
     * a waiting worker would not look at the queue again.
     */
    public void notifyWork()
    {
        synchronized (this.queue)
        {
            this.queue.notifyAll();
        }
    }

    public boolean isReady()
    {
        synchronized (this.queue)
        {
            // Example: the queue is empty but a download is in progress, so busy is true and this
            // gives false.
            return this.queue.isEmpty() && !this.busy;
        }
    }

    public void setPaused(boolean paused)
    {
        synchronized (this.queue)
        {
            // Pausing applies only between transfers: the one in progress finishes, and the next
            // one waits until unpaused.
            this.paused = paused;
            this.queue.notifyAll();
        }
    }

    public void shutdown()
    {
        synchronized (this.queue)
        {
            this.stopped = true;
            this.queue.notifyAll();
        }
    }

    public void run()
    {
        while (true)
        {
            Invocation invocation;
            synchronized (this.queue)
            {
                try
                {
                    // The loop guards against wakeups meant for other changes: it keeps waiting
                    // while paused or empty, unless stopped.
                    while (!this.stopped && (this.paused || this.queue.isEmpty()))
                    {
                        this.queue.wait();
                    }
                }
                catch (InterruptedException ex)
                {
                    // An interrupt ends the worker and leaves the queued entries unanswered.
                    return;
                }
                // Stopping takes priority over pending work, so entries still in the queue are not
                // taken.
                if (this.stopped)
                {
                    return;
                }
                // Removing the head and setting busy in one locked block keeps isReady from seeing
                // an empty queue while busy is still false.
                invocation = (Invocation)this.queue.elementAt(0);
                this.queue.removeElementAt(0);
                this.busy = true;
            }

            String[] args;
            try
            {
                // Any action other than download is handled as an upload.
                if (invocation.getAction().equals("download"))
                {
                    args = download(invocation);
                }
                else
                {
                    args = upload(invocation);
                }
            }
            catch (Exception ex)
            {
                // Any exception in either transfer, a missing arg included, becomes a plain
                // service error answer.
                Logger.log("Transfer error: " + ex.toString());
                args = new String[] {
                        "result=service error"
                };
            }
            invocation.setArgs(args);
            // The args are set either way, but a response is sent only when the invoker asked for
            // one.
            if (invocation.getResponseRequired())
            {
                this.server.finish(invocation, Invocation.OK);
            }
            // busy clears only after finish, so isReady turns true only once the answer has been
            // handed back.
            synchronized (this.queue)
            {
                this.busy = false;
            }
        }
    }

    /**
     * The one "resource:...=" arg is a list answer's value: with "://" a URL as it is, else the
     * encoded form, cut at the first '&' and URL-decoded.
     */
    private String[] download(Invocation invocation) throws Exception
    {
        String resource = ArgUtil.getArgValue(invocation.getArgs(), "resource:");
        String url = resource.substring(resource.indexOf('=') + 1);
        if (url.indexOf("://") < 0)
        {
            if (url.indexOf('&') >= 0)
            {
                url = url.substring(0, url.indexOf('&'));
            }
            url = urlDecode(url);
        }
        // A null picture means the client failed; its error message, if any, goes into the answer.
        byte[] picture = this.client.downloadImage(url);
        if (picture == null)
        {
            return errorArgs();
        }
        // The invocation's URL is pointed at the new local file, which the invoker can then open.
        invocation.setURL(this.session.writeFile(picture));
        return new String[] {
                "result=ok"
        };
    }

    private String[] upload(Invocation invocation) throws Exception
    {
        String[] args = invocation.getArgs();
        String fileUrl = ArgUtil.getArgValue(args, "resource:content=");
        FileConnection fc = (FileConnection)Connector.open(fileUrl, Connector.READ);
        byte[] picture;
        try
        {
            // The whole file is read into memory, so its size must fit an int.
            picture = new byte[(int)fc.fileSize()];
            DataInputStream is = fc.openDataInputStream();
            is.readFully(picture);
            is.close();
        }
        finally
        {
            // The connection is closed in finally, so a failed read still releases it.
            fc.close();
        }

        Photo photo = new Photo();
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        int status = this.client.uploadPhoto(fileName, ArgUtil.getArgValue(args, "album:id="), ArgUtil.getArgValue(args, "content:description="), picture, photo);
        Logger.log("Upload photo:" + status);
        // Only status 1 counts as success, and content:id is then read from the photo that was
        // passed to the call.
        if (status != 1)
        {
            return errorArgs();
        }
        return new String[] {
                "result=ok",
                "item:type=content",
                "content:id=" + photo.getPicId()
        };
    }

    /**
     * The error answer as MIDletTmpl gives it: the client's message, where it has one.
     */
    private String[] errorArgs()
    {
        if (this.client.errorMessage == null)
        {
            return new String[] {
                    "result=service error"
            };
        }
        return new String[] {
                "result=service error",
                "detailed-result=" + this.client.errorMessage
        };
    }

    /**
     * Decodes to bytes first, so a multi-byte UTF-8 character split over several %XX escapes
     * becomes one char again. Example: a%20b+c gives "a b c".
     */
    private static String urlDecode(String text) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '%')
            {
                // Two hex digits follow each '%', and i skips past them.
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
            {
                bytes.write(c == '+' ? ' ' : c);
            }
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }
}
