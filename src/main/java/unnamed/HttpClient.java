/*
 * Sends HTTP requests through HttpConnection and returns the body of a 200 answer. It gives null
 * on any other code or on any exception, and closes the connection in every case. get sends no
 * body. post sets the method from the request, copies its header lines and content type onto the
 * connection, and writes its body before reading the answer. The class also supplies the
 * percent-encoding used for query values and a random multipart boundary.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Plain HTTP through HttpConnection. get and post give the body of a 200 answer, or null when the
 * request fails in any way.
 */
public final class HttpClient
{
    /**
     * One generator is shared by every boundary.
     */
    private static Random random = new Random();

    /**
     * The callers pass the service's login address; each request names its own URL.
     */
    public HttpClient(String serviceUrl)
    {
    }

    public byte[] get(String url)
    {
        return send(url, null);
    }

    public byte[] post(String url, MultipartRequest request)
    {
        return send(url, request);
    }

    private byte[] send(String url, MultipartRequest request)
    {
        HttpConnection connection = null;
        try
        {
            connection = (HttpConnection)Connector.open(url);
            if (request != null)
            {
                // Method 5 selects POST; any other value selects GET.
                connection.setRequestMethod(request.method == 5 ? HttpConnection.POST : HttpConnection.GET);
                String header = request.header;
                int colon;
                // Each pass takes one "Name: value" line up to the next CRLF or the end. The loop
                // stops when the rest holds no colon after its first character. Example: "A:
                // 1\r\nB: 2" sets A to 1, then B to 2.
                while (header != null && (colon = header.indexOf(':')) > 0)
                {
                    int end = header.indexOf("\r\n");
                    end = end < 0 ? header.length() : end;
                    connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1, end).trim());
                    // end + 2 skips the CRLF, and min keeps the index inside the string after the
                    // last line.
                    header = header.substring(Math.min(end + 2, header.length()));
                }
                // This is set after the header lines, so it replaces any Content-Type given among
                // them.
                connection.setRequestProperty("Content-Type", request.contentType);
                OutputStream os = connection.openOutputStream();
                os.write(request.body);
                os.close();
            }
            // Any code other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                return null;
            }
            InputStream is = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // Collects the body in 1 KB chunks until the stream reports no more bytes.
            while ((read = is.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, read);
            }
            is.close();
            return bytes.toByteArray();
        }
        catch (Exception ex)
        {
            // A failure in connecting, writing or reading gives null, the same as a non-200
            // answer.
            return null;
        }
        finally
        {
            try
            {
                if (connection != null)
                {
                    connection.close();
                }
            }
            catch (Exception ex)
            {
                // IGNORE
            }
        }
    }

    /**
     * Percent-encodes the UTF-8 bytes of text, keeping letters, digits and "-_.~"; null gives "".
     */
    public static String urlEncode(String text)
    {
        if (text == null)
        {
            return "";
        }
        StringBuffer encoded = new StringBuffer();
        try
        {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++)
            {
                int c = bytes[i] & 0xFF;
                // Masking with 0xFF makes non-ASCII bytes positive, so they fall through to the
                // escape branch. Example: a space, 32, becomes %20.
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
                {
                    encoded.append((char)c);
                }
                else
                {
                    // Writes the high nibble, then the low nibble, in upper-case hex.
                    encoded.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        }
        catch (Exception ex)
        {
            // UTF-8 is always there
        }
        return encoded.toString();
    }

    public static String createBoundary()
    {
        // Ten dashes, then the current time in hex, then a random int in hex.
        return "----------" + Long.toString(System.currentTimeMillis(), 16) + Integer.toHexString(random.nextInt());
    }
}
