package unnamed;

/**
 * A request for HttpClient.post. method 5 sends POST, any other value GET; header holds extra
 * header lines, "Name: value" each, separated by CRLF.
 */
public final class MultipartRequest
{
    public int method;
    public String header;
    public byte[] body;
    public String contentType;
}
