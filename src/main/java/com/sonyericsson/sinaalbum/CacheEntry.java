/*
 * Holds a timestamp and an optional hash and converts them to and from a small byte record.
 * toBytes writes the long timestamp followed by the hash as a DataOutputStream UTF string, and the
 * byte[] constructor reads the same two fields back in that order. Both constructors pass through
 * init, so any hash that is not exactly 32 characters long is stored as null.
 */
package com.sonyericsson.sinaalbum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class CacheEntry
{
    
    /**
     * Always either null or exactly 32 characters long, because init clears any other value.
     */
    private String hash = null;
    private long timestamp;
 
    /**
     * Any read failure, such as null or truncated data, is swallowed and leaves the defaults,
     * timestamp 0 and a null hash, because init is never reached.
     */
    public CacheEntry(byte[] data)
    {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try 
        {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            
            long ts = dis.readLong();
            String hash = dis.readUTF();
     
            init(ts,hash);
         
            dis.close();
            bais.close();
            dis = null;
            bais = null;
            data = null;
        } 
        catch (Exception ex) 
        {
            try 
            {
                if (dis!=null)
                {
                    dis.close();
                    dis = null;
                }
            } 
            catch (Exception ex2) 
            {
                // IGNORE
            }
            
            try 
            {
                if (bais!=null)
                {
                    bais.close();
                    bais = null;
                }
            } 
            catch (Exception ex2) 
            {
                // IGNORE
            }
            data = null;
        }
    }
 
    public CacheEntry(long timestamp, String hash)
    {
        init(timestamp, hash);
    }
 
    public final long getTimestamp() 
    {
        return timestamp;
    }
    
    public final boolean isHashValid()
    {
        // Only the length is checked, not the characters. Null, or a 31- or 33-character string,
        // is invalid.
        return this.hash!=null && this.hash.length()==32;
    }
    
    public final byte[] toBytes() 
    {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] data=null;
        try 
        {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
    
            dos.writeLong(this.timestamp);
            if (this.hash == null)
            {
                // A null hash is written as an empty string, which reads back with length 0 and so
                // becomes null again, keeping the round trip stable. A valid ASCII hash encodes to
                // 8 + 2 + 32 = 42 bytes.
                dos.writeUTF("");
            }
            else
            {
                dos.writeUTF(this.hash);
            }
            
            dos.flush();
            data = baos.toByteArray();
         
            dos.close();
            dos = null;
            baos.close();
            baos = null;
            
        } 
        catch (Exception ex) 
        {
            try 
            {
                if (dos!=null)
                {
                    dos.close();
                    dos = null;
                }
            } 
            catch (Exception ex2) 
            {
                // IGNORE
            }
            
            try 
            {
                if (baos!=null)
                {
                    baos.close();
                    baos = null;
                }
            } 
            catch (Exception ex2) 
            {
                // IGNORE
            }
        }
        
        // Null only if writing threw.
        return data;       
    }
 
    private void init(long timestamp, String hash)
    {
        this.timestamp = timestamp;
        this.hash = hash;
        if (!isHashValid())
        {
            this.hash = null;
        }
    }
    
    public final String getHash() 
    {
        return this.hash;
    }
}
