/*
 * Gives a handheld client for a remote photo-album web service: it logs in, lists albums and the
 * photos in an album, creates albums, uploads and downloads pictures, and keeps a cache of album
 * and photo listings in files on the device. Each network method first rechecks the session age
 * and logs in again with the stored credentials when the session has lapsed. It then sends a GET
 * or a multipart POST, and if the first GET reply contains a WML closing tag it sends the same
 * request once more. The JSON reply maps to a return of 1 for success, 0 for transport or parse
 * failure, or a negative code from handleError. Listings are written as chunked binary files whose
 * names are tracked in two key lists that are persisted in a CONFIG file. getCategories and
 * getCategoryPhotos read those lists, serve a listing from the cache or from the network, and
 * write fresh results back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import com.sonyericsson.sinaalbum.ArgUtil;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Not thread-safe: every request shares one HttpClient, the session flag and the error fields, and
 * the two cache names are static and so are shared by all instances.
 */
public final class SinaAlbumClient
{
    /**
     * Credentials, device type and the server's session values (uid, pass, loginTime) that every
     * request is built from. It is restored in the constructor and saved again after login and
     * logout.
     */
    public UserAccount account = new UserAccount();
    /**
     * Created on first use by whichever request method runs first, and then reused for every later
     * call.
     */
    private HttpClient httpClient = null;

    /**
     * Set only by checkSessionExpiry. Each network method reads it to decide whether it must log
     * in again first.
     */
    private boolean isOnLine = false;
    /**
     * Human-readable text for the last server error code, set by handleError. A later success does
     * not clear it.
     */
    public String errorMessage = "";

    /**
     * 0 after a successful reply, or the negative value handleError chose for the last server
     * error code. Failing methods return it directly.
     */
    private int errorCode = 0;

    private static boolean configLoaded = false;
    /**
     * Full path prefixes of the cached album listings. Each prefix owns the files prefix_0,
     * prefix_1 and so on. The list is written to CONFIG by saveConfig and replaced by loadConfig.
     */
    private Vector albumKeys = new Vector();
    /**
     * Full path prefixes of the cached photo listings, using the same _0, _1... file naming as
     * albumKeys.
     */
    private Vector photoKeys = new Vector();
    // 专辑缓存
    private static String albumCacheName = "";
    // 相册缓存
    private static String photoCacheName = "";

    /**
     * Restores the saved account and sets isOnLine from the stored login time, so a session saved
     * less than the expiry window ago is reused without a new login.
     */
    public SinaAlbumClient(String sessionKey)
    {
         // 读取登录账户的信息
    	 SessionStore.restore(this.account);
         // 验证账户信息的有效性
         this.checkSessionExpiry();

         ArgUtil.getClientType();
    }

    /**
     * Treats the session as online only while fewer than 86370000 ms separate now and
     * account.loginTime. Math.abs makes a login time far in the future count as expired too.
     */
    private void checkSessionExpiry()
    {
        if(Math.abs(System.currentTimeMillis() - this.account.loginTime) > 86370000L)
        {
            this.isOnLine = false;
        }
        else
        {
            this.isOnLine = true;
        }
    }

    /**
     * Setting loginTime to 0 makes the gap to the current time exceed the window, so the recheck
     * marks the session offline and the next request logs in again. It always returns 1.
     */
    public final int logout()
    {
        this.account.loginTime = 0L;
        SessionStore.store(this.account);
        this.checkSessionExpiry();
        return 1;
    }

    /**
     * Returns 1 and saves the account on success, 0 when there is no reply or the reply cannot be
     * parsed, or a negative handleError code. Credentials are saved only on success, so a failed
     * attempt keeps the previous ones.
     */
    public final int login(String username, String password, String deviceType)
    {
        if(this.httpClient == null)
        this.httpClient = new HttpClient(
            "http://3g.sina.com.cn/prog/wapsite/photo/i/login.php");

        // The username and password are URL-encoded into the query string. The client type comes
        // from ArgUtil and not from the deviceType argument.
        String url = "http://3g.sina.com.cn/prog/wapsite/photo/i/login.php?fr=se&uname="
            + HttpClient.urlEncode(username)
            + "&passwd="
            + HttpClient.urlEncode(password)
            + "&ctype="
            + ArgUtil.getClientType();

        byte[] bytes = httpClient.get(url);
        if(bytes != null && bytes.length != 0)
        {
            String wmlCode = "";
            try
            {
                wmlCode = new String(bytes, "UTF-8");
            }
            catch(Exception ex)
            {}
            // A body that contains a WML closing tag past its first character is not used as the
            // reply. The same request is sent once more and the second body is parsed whatever it
            // contains.
            int index = wmlCode.indexOf("</wml>");

            if(index > 0)
            {
                bytes = httpClient.get(url);

                if(bytes != null && bytes.length != 0)
                {
                    try
                    {
                        // If decoding fails, wmlCode keeps the first body's text and that text
                        // goes on to the JSON parser.
                        wmlCode = new String(bytes, "UTF-8");
                    }
                    catch(Exception ex)
                    {}
                }
                else
                {
                    return 0;
                }
            }

            String code;
            JsonNode root;
            JsonNode rootData;
            try
            {
                root = new JsonNode(wmlCode);
                code = root.getString("code");
                // Any code other than A00006 counts as failure. handleError maps it to errorCode
                // and errorMessage, and that negative value is returned.
                if("A00006".compareTo(code) != 0)
                {
                    handleError(code);
                    return errorCode;
                }

                errorCode = 0;
                rootData = root.getObject("data");
                this.account.userName = username;
                this.account.password = password;
                this.account.deviceType = deviceType;

                // pass and uid from the reply are the session values sent with every later
                // request. loginTime starts the expiry window that checkSessionExpiry measures.
                this.account.pass = rootData.getString("pass");
                this.account.nickname = rootData.getString("nk_name");
                this.account.uid = rootData.getString("uid");
                this.account.loginTime = System.currentTimeMillis();

                // Saved only here and in logout, so the session outlives the object and the
                // constructor restores it.
                SessionStore.store(this.account);
                return 1;

            }
            catch(Exception ex)
            {
                return 0;
            }
        }
        else
            return 0;

    }

    /**
     * Maps a server code to a negative errorCode and a message. The A codes map to -1 to -3, the P
     * codes to -11 to -13, and the W codes to -21 to -23. Any unlisted code gives -31. Callers
     * return errorCode, so a negative value tells a server refusal apart from the 0 used for
     * transport failure.
     */
    private void handleError(String code)
    {
        String message = "";
        if("A00001".compareTo(code) == 0)
        {
            this.errorCode = -1;
            message = "系统繁忙";
        }
        else if("A00002".compareTo(code) == 0)
        {
            this.errorCode = -2;
            message = "数据库连接失败";
        }
        else if("A00005".compareTo(code) == 0)
        {
            this.errorCode = -3;
            message = "参数不完整";
        }
        else if("P00001".compareTo(code) == 0)
        {
            this.errorCode = -11;
            message = "传入格式不正确";
        }
        else if("P00006".compareTo(code) == 0)
        {
            this.errorCode = -12;
            message = "用户非自媒体用户";
        }
        else if("P01001".compareTo(code) == 0)
        {
            this.errorCode = -13;
            message = "用户被封杀";
        }
        else if("W00001".compareTo(code) == 0)
        {
            this.errorCode = -21;
            message = "服务器超时";
        }
        else if("W00002".compareTo(code) == 0)
        {
            this.errorCode = -22;
            message = "非法fr值";
        }
        else if("W00003".compareTo(code) == 0)
        {
            // This code also logs out, so the next request starts with a fresh login instead of
            // reusing the current session.
            this.logout();
            this.errorCode = -23;
            message = "非有效用户";
        }
        else
        {
            this.errorCode = -31;
            message = "未知错误";
        }

        this.errorMessage = message;
    }

    /**
     * Creates an album on the server. On success it leaves categories holding only a locally built
     * entry for the new album, wipes every cached listing and returns 1. Other results follow
     * login's scheme of 0 or a negative code.
     */
    public final int addCategory(String name, String memo, String visibility, CategoryResult categories)
    {
        String privateFlag;
        if(this.httpClient == null)
        this.httpClient = new HttpClient(
                "http://3g.sina.com.cn/prog/wapsite/photo/i/login.php");
        // The same re-login guard is used by every network method. A failed login returns that
        // method's result, which is 0 or a negative code, before any request is sent.
        this.checkSessionExpiry();
        int loginResult;
        if(!this.isOnLine)
        {
            loginResult = this.login(this.account.userName,
                            this.account.password,
                            this.account.deviceType);
            if(loginResult != 1)
            {
                return loginResult;
            }
        }

        // Only the exact string "private" gives is_pw=1. Null or any other value, such as
        // "Private", creates a public album.
        if(visibility != null && visibility.equals("private")) privateFlag = "1";
        else privateFlag = "0";

        byte[] bytes = this.httpClient.get("http://3g.sina.com.cn/prog/wapsite/photo/i/add_ctg.php?fr=se" + "&uid=" + this.account.uid + "&category=" + HttpClient.urlEncode(name) + "&is_pw=" + privateFlag + "&password=" + "&memo=" + HttpClient.urlEncode(memo) + "&pass=" + this.account.pass);
        if(bytes == null || bytes.length == 0)
        {
            return 0;
        }

        String wmlCode = "";

        try
        {
            wmlCode = new String(bytes, "UTF-8");
        }
        catch(Exception ex)
        {}

        // The same WML-detection retry as in login. The second reply is decoded and parsed with no
        // further check.
        int index = wmlCode.indexOf("</wml>");
        if(index > 0)
        {
            bytes = this.httpClient.get("http://3g.sina.com.cn/prog/wapsite/photo/i/add_ctg.php?fr=se" + "&uid=" + this.account.uid + "&category=" + HttpClient.urlEncode(name) + "&is_pw=" + privateFlag + "&password=" + "&memo=" + HttpClient.urlEncode(memo) + "&pass=" + this.account.pass);
            if(bytes == null || bytes.length == 0)
            {
                return 0;
            }

            wmlCode = "";

            try
            {
                wmlCode = new String(bytes, "UTF-8");
            }
            catch(Exception ex)
            {}
        }

        String code;
        JsonNode root;
        JsonNode rootData;
        try
        {
            root = new JsonNode(wmlCode);
            code = root.getString("code");
            if("A00006".compareTo(code) != 0)
            {
                handleError(code);
                return errorCode;
            }

            errorCode = 0;
            // The result collection is cleared, so after success it holds just the new album and
            // not the full list.
            categories.clear();
            PhotoCategory phc = new PhotoCategory();
            rootData = root.getObject("data");

            try{
            	phc.setId(rootData.getString("ctg_id"));
            }catch(Exception ex2){
            	phc.setId("0");
            }
            
            try{
            	phc.setName(rootData.getString("ctg_id"));
            }catch(Exception ex2){
            	phc.setId("0");
            }
            
            phc.setName(name);
            phc.setMemo(memo);
            // The create time is the device clock in milliseconds, not a server time passed
            // through parseDateToTimestamp as in the listings.
            phc.setCreateTime("" + System.currentTimeMillis());
            phc.setVisible(privateFlag.equals("1") ? "private" : "public");
            categories.add(phc);
            // A new album makes every cached listing stale. All cache files are deleted, and
            // saveConfig writes the now-empty key lists to CONFIG.
            this.clearCacheLists();
            this.saveConfig();
            return 1;

        }
        catch(Exception ex1)
        {
            return 0;
        }
    }
    
    /**
     * Fetches one page of albums into col. Total comes from the reply's count and each record
     * becomes a PhotoCategory. It returns 1, 0 or a negative handleError code and does not touch
     * the cache.
     */
    private int listCategories(int page, int pageSize, CategoryResult col)
    {
        if(this.httpClient == null)
        this.httpClient = new HttpClient(
                "http://3g.sina.com.cn/prog/wapsite/photo/i/login.php");
        this.checkSessionExpiry();
        int loginResult;
        if(!this.isOnLine)
        {
            loginResult = this.login(this.account.userName,
                            this.account.password,
                            this.account.deviceType);
            if(loginResult != 1)
            {
                return loginResult;
            }
        }

        // page and pageSize are sent unchanged. The server decides how many records come back.
        byte[] bytes = this.httpClient.get("http://3g.sina.com.cn/prog/wapsite/photo/i/query_categories.php?fr=se" + "&uid=" + this.account.uid + "&page=" + page + "&pagesize=" + pageSize + "&pass=" + this.account.pass);
        if(bytes == null || bytes.length == 0)
        {
            return 0;
        }

        String wmlCode = "";

        try
        {
            wmlCode = new String(bytes, "UTF-8");
        }
        catch(Exception ex)
        {}

        int index = wmlCode.indexOf("</wml>");
        if(index > 0)
        {
            bytes = this.httpClient.get("http://3g.sina.com.cn/prog/wapsite/photo/i/query_categories.php?fr=se" + "&uid=" + this.account.uid + "&page=" + page + "&pagesize=" + pageSize + "&pass=" + this.account.pass);
            if(bytes == null || bytes.length == 0)
            {
                return 0;
            }

            try
            {
                wmlCode = new String(bytes, "UTF-8");
            }
            catch(Exception ex)
            {}
        }

        String code;
        JsonNode root;
        JsonNode rootData;
        try
        {
            root = new JsonNode(wmlCode);
            code = root.getString("code");
            if("A00006".compareTo(code) != 0)
            {
                handleError(code);
                return errorCode;
            }

            errorCode = 0;
            rootData = root.getObject("data");
            // The server's overall album count is set before col.clear() and before the records of
            // this page are added.
            col.setTotal(rootData.getInt("count"));
            JsonArray records = rootData.getArray("record");
            JsonNode record;
            PhotoCategory phc;
            col.clear();
            for(int i = 0; i < records.size(); i++)
            {
                phc = new PhotoCategory();
                record = records.get(i);
                phc.setName(record.getString("category"));
                phc.setMemo(record.getString("memo"));
                try{
                	// A record without ctg_id gets the id "0" instead of failing the whole
                	// listing.
                	phc.setId(record.getString("ctg_id"));
                }catch(Exception ex2){
                	phc.setId("0");
                }
                // ctime text becomes a millisecond string. A malformed value becomes "0" and does
                // not fail the listing.
                phc.setCreateTime(parseDateToTimestamp(record.getString("ctime")));
                phc.setCover(record.getString("ctg_cover"));
                phc.setVisible(record.getString("is_visible"));
                col.add(phc);
            }

            return 1;

        }
        catch(Exception ex1)
        {
            return 0;
        }
    }

    /**
     * Fetches one page of photos for categoryId into phc. The server count is stored, the old
     * photos are cleared, and one Photo is added per record. It returns 1, 0 or a negative
     * handleError code.
     */
    private int listCategoryPhotos(int page, int pageSize, String categoryId, PhotoCategory phc)
    {
        if(this.httpClient == null)
        this.httpClient = new HttpClient(
                "http://3g.sina.com.cn/prog/wapsite/photo/i/login.php");
        this.checkSessionExpiry();
        int loginResult;
        if(!this.isOnLine)
        {
            loginResult = this.login(this.account.userName,this.account.password,this.account.deviceType);
            if(loginResult != 1)
            {
                return loginResult;
            }
        }
        
        String _url="http://3g.sina.com.cn/prog/wapsite/photo/i/query_category_photos.php?fr=se" + "&uid=" + this.account.uid + "&page=" + page + "&pagesize=" + pageSize + "&ctg_id=" + categoryId + "&pass=" + this.account.pass;
        this.httpClient.get(_url);
        
        byte[] bytes = this.httpClient.get("http://3g.sina.com.cn/prog/wapsite/photo/i/query_category_photos.php?fr=se" + "&uid=" + this.account.uid + "&page=" + page + "&pagesize=" + pageSize + "&ctg_id=" + categoryId + "&pass=" + this.account.pass);
        if(bytes == null || bytes.length == 0)
        {
            return 0;
        }

        String wmlCode = "";

        try
        {
            wmlCode = new String(bytes, "UTF-8");
        }
        catch(Exception ex)
        {}

        int index = wmlCode.indexOf("</wml>");
        if(index > 0)
        {
            bytes = this.httpClient.get("http://3g.sina.com.cn/prog/wapsite/photo/i/query_category_photos.php?fr=se" + "&uid=" + this.account.uid + "&page=" + page + "&pagesize=" + pageSize + "&ctg_id=" + categoryId + "&pass=" + this.account.pass);
            if(bytes == null || bytes.length == 0)
            {
                return 0;
            }

            try
            {
                wmlCode = new String(bytes, "UTF-8");
            }
            catch(Exception ex)
            {}
        }

        String code;
        JsonNode root;
        JsonNode rootData;
        try
        {
            root = new JsonNode(wmlCode);
            code = root.getString("code");
            if("A00006".compareTo(code) != 0)
            {
                handleError(code);
                return errorCode;
            }

            errorCode = 0;
            rootData = root.getObject("data");
            // Count is the server's total for the album, not the number of records on this page.
            phc.setCount(rootData.getInt("count"));
            JsonArray records = rootData.getArray("record");
            JsonNode record;
            Photo photo;
            phc.clearPhotos();
            for(int i = 0; i < records.size(); i++)
            {
            	photo = new Photo();
                record = records.get(i);
                photo.setPicId(record.getString("pic_id"));
                photo.setTitle(record.getString("title"));
                photo.setMemo(record.getString("memo"));
                
                try{
                	phc.setId(record.getString("ctg_id"));
                }catch(Exception ex2){
                	phc.setId("0");
                }
                
                record.getString("tag");
                photo.setCreateTime(parseDateToTimestamp(record.getString("ctime")));
                photo.setThumbnail(record.getString("thumbnail_view"));
                // A device type beginning with "240" gets the small_view URL as its sized view.
                // Every other type gets middle_view, and that is the URL later downloaded with
                // downloadImage.
                if (this.account.deviceType.startsWith("240")){
                	photo.setSizedView(record.getString("small_view"));
                }else{
                	photo.setSizedView(record.getString("middle_view"));
                }
                phc.addPhoto(photo);
            }

            return 1;

        }
        catch(Exception ex1)
        {
            return 0;
        }
    }

    /**
     * Sends the picture as a multipart POST and, on success, fills photo from the reply's pid and
     * view URLs plus the given title and memo. It returns 1, 0 or a negative handleError code.
     * There is no WML retry on this path.
     */
    public final int uploadPhoto(String imageName, String categoryId, String memo, byte[] pictureBytes, Photo photo)
    {
    	if(this.httpClient == null)
        this.httpClient = new HttpClient("http://3g.sina.com.cn/prog/wapsite/photo/i/login.php");
        this.checkSessionExpiry();
        int loginResult;
        if(!this.isOnLine) {
            loginResult = this.login(this.account.userName,this.account.password,this.account.deviceType);
            if(loginResult != 1) {
                return loginResult;
            }
        }

        // Null arguments are replaced before the body is built. imageName becomes a single space,
        // which has length 1, so buildMultipartBody sends " " as title and filename and does not
        // fall back to test.jpg.
        if( categoryId==null ) categoryId="0";
        if( memo==null ) memo=" ";
        if( imageName==null ) imageName=" ";

        String boundary = HttpClient.createBoundary();
        MultipartRequest requestData = new MultipartRequest();

        requestData.method = 5;
        
        requestData.header = "";

        // pictureBytes goes into the body unchanged, and the part's Content-Type is fixed as
        // image/pjpeg whatever the bytes are.
        requestData.body = this.buildMultipartBody(boundary, imageName, memo, pictureBytes, categoryId);

        // The same boundary string has to appear in this header and in every delimiter of the
        // body, so it is created once and passed to both.
        requestData.contentType = "multipart/form-data; boundary=" + boundary;


        byte[] bytes = this.httpClient.post("http://3g.sina.com.cn/prog/wapsite/photo/i/upload_pic.php", requestData);
        if(bytes != null && bytes.length != 0)
        {
	        try
	        {
	        	// The reply is decoded with the platform default charset, unlike the GET paths,
	        	// which decode UTF-8.
	        	JsonNode root=new JsonNode( new String(bytes));
	        	String code = root.getString("code");
	            if("A00006".compareTo(code) != 0)
	            {
	                handleError(code);
	                return errorCode;
	            }else{
	            	errorCode = 0;
	            	JsonNode rootData = root.getObject("data");
	            	photo.setPicId(rootData.getString("pid"));
	            	photo.setTitle(imageName);
	            	photo.setMemo(memo);
	            	photo.setThumbnail(rootData.getString("thumbnail_view"));
	                if (this.account.deviceType.startsWith("240")){
	                	photo.setSizedView(rootData.getString("small_view"));
	                }else{
	                	photo.setSizedView(rootData.getString("middle_view"));
	                }	            	
	                return 1;
	            }
	        }catch(Exception ex){
	            return 0;
	        }
        }
        else
            return 0;
    }

    /**
     * Returns the fetched bytes, or null when re-login fails or the URL is null or shorter than 7
     * characters. If the first reply does not start like an accepted image, the request is sent
     * once more.
     */
    public final byte[] downloadImage(String url)
    {
        int loginResult;
        int requestCount;

        if(this.httpClient == null)
        this.httpClient = new HttpClient("http://3g.sina.com.cn/prog/wapsite/photo/i/login.php");
        this.checkSessionExpiry();

        if(!this.isOnLine)
        {
            loginResult = this.login(this.account.userName,this.account.password,this.account.deviceType);
            if(loginResult != 1)
            {
                return null;
            }
        }

        if(url == null || url.length() < 7)
        {
            return null;
        }

        byte[] bytes = null;

        try
        {
            // A throwing first request is swallowed and leaves bytes null, which leads to the
            // second request below.
            bytes = this.httpClient.get(url);
        }
        catch(Exception ex)
        {}

        requestCount = 0;
        // Replies under 4 bytes are never checked. Otherwise the reply is accepted when it starts
        // with a GIF header or with one of two other fixed byte patterns.
        if(bytes != null && bytes.length >= 4) 
        {
            //Judging GIF 'G', 'I', 'F' 
            if(bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F')
            {
                requestCount = 1;
            }else if(bytes[0] == -1 && bytes[1] ==  -40) {
                requestCount = 1;
            }else if(bytes[0] == -119 && bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71) {
                requestCount = 1;
            }
        }

        // not a recognised image, request once more
        if(requestCount == 0)
        {
            // The second reply is returned as it is, without the signature check.
            bytes = this.httpClient.get(url);
        }

        return bytes;
    }

    // parses "yyyy-MM-dd HH:mm:ss" into milliseconds
    private static String parseDateToTimestamp(String dateText)
    {
        // Splits the text on the separators in order: year before the first '-', month before the
        // next '-', day before the space, hour before the first ':' (trimmed), minute before the
        // next ':', and seconds for the rest. A missing separator makes indexOf return -1 and
        // substring throw, which ends in the "0" fallback.
        try
        {
            int pos = dateText.indexOf("-");
            int year = Integer.parseInt(dateText.substring(0, pos));
            int start = pos + 1;
            pos = dateText.indexOf("-", start);
            int month = Integer.parseInt(dateText.substring(start, pos));
            start = pos + 1;
            pos = dateText.indexOf(" ", start);
            int day = Integer.parseInt(dateText.substring(start, pos));
            start = pos + 1;
            pos = dateText.indexOf(":", start);
            int hour = Integer.parseInt(dateText.substring(start, pos).trim());
            start = pos + 1;
            pos = dateText.indexOf(":", start);
            int minute = Integer.parseInt(dateText.substring(start, pos));
            start = pos + 1;
            int second = Integer.parseInt(dateText.substring(start));

            // Starts from the current time in the default time zone and overwrites the six parsed
            // fields, so the result depends on the device's zone.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so a text month of 1 is stored as 0.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            // A fixed 4608000 ms is subtracted from the calendar's epoch milliseconds before the
            // value is returned as a decimal string.
            long milliSecond = calendar.getTime().getTime() - 4608000L;
            return Long.toString(milliSecond);
        }
        catch(Exception e)
        {
            // Any parse failure, including null input, gives "0" and not an exception, so listing
            // loops keep going.
            return "0";
        }
    }


    /**
     * Builds the whole upload body in memory. Seven text parts (uid, pass, fr, ctg_id, title,
     * memo, pic_type) each begin with a --boundary line, a header, a blank line and the value,
     * followed by one file part holding the raw picture and the closing delimiter. It returns null
     * if writing fails.
     */
    private byte[] buildMultipartBody(String boundary, String imageName, String memo, byte[] pictureBytes, String categoryId)
    {
        //Boundary
        //  Content-Disposition: form-data; name="FieldName"
        //  <two blank space>
        //  data
        //Boundary
        //  Content-Disposition: form-data; name="FieldName"; filename="FileName"
        //  Content-Type: content type
        //  <two blank space>
        //  Binary data
        //Boundary
        //  Content-Disposition: form-data; name="FieldName"
        //  <two blank space>
        //  data
        //Boundary--

        StringBuffer requestBody = new StringBuffer();
        byte[] beginPart = null;
        byte[] endPart = null;

        // boundary line
        requestBody.append("--");
        requestBody.append(boundary);
        requestBody.append("\r\n");

        // uid
        requestBody.append("Content-Disposition: form-data; name=\"uid\"");
        requestBody.append("\r\n");
        requestBody.append("\r\n");
        // Field values are URL-encoded inside the multipart body, so the server receives them
        // percent-encoded rather than as raw form text.
        requestBody.append(HttpClient.urlEncode(account.uid));
        requestBody.append("\r\n");

        // boundary line
        requestBody.append("--");
        requestBody.append(boundary);
        requestBody.append("\r\n");

        // pass
        requestBody.append("Content-Disposition: form-data; name=\"pass\"");
        requestBody.append("\r\n");
        requestBody.append("\r\n");
        requestBody.append(HttpClient.urlEncode(account.pass));
        requestBody.append("\r\n");

        // boundary line
        requestBody.append("--");
        requestBody.append(boundary);
        requestBody.append("\r\n");

        // fr
        requestBody.append("Content-Disposition: form-data; name=\"fr\"");
        requestBody.append("\r\n");
        requestBody.append("\r\n");
        requestBody.append(HttpClient.urlEncode("se"));
        requestBody.append("\r\n");

        // boundary line
        requestBody.append("--");
        requestBody.append(boundary);
        requestBody.append("\r\n");

        // ctg_id
        requestBody.append("Content-Disposition: form-data; name=\"ctg_id\"");
        requestBody.append("\r\n");
        requestBody.append("\r\n");
        requestBody.append(HttpClient.urlEncode(categoryId));
        requestBody.append("\r\n");

        // boundary line
        requestBody.append("--");
        requestBody.append(boundary);
        requestBody.append("\r\n");

        // title
        requestBody.append("Content-Disposition: form-data; name=\"title\"");
        requestBody.append("\r\n");
        requestBody.append("\r\n");
        // The test.jpg fallback applies only to an empty name. The title value is URL-encoded, but
        // the filename written below is not.
        if( imageName!=null && imageName.length() > 0 ) requestBody.append(HttpClient.urlEncode(imageName));
        else{
        	requestBody.append("test.jpg");
        }
        requestBody.append("\r\n");

        // boundary line
        requestBody.append("--");
        requestBody.append(boundary);
        requestBody.append("\r\n");

        // memo
        requestBody.append("Content-Disposition: form-data; name=\"memo\"");
        requestBody.append("\r\n");
        requestBody.append("\r\n");
        requestBody.append(HttpClient.urlEncode(memo));
        requestBody.append("\r\n");

        // boundary line
        requestBody.append("--");
        requestBody.append(boundary);
        requestBody.append("\r\n");

        // pic_type            
        requestBody.append("Content-Disposition: form-data; name=\"pic_type\"");
        requestBody.append("\r\n");
        requestBody.append("\r\n");
        // The declared picture type is the fixed string image/pjpeg. It is not derived from
        // pictureBytes.
        requestBody.append("image/pjpeg");
        requestBody.append("\r\n");

        // boundary line
        requestBody.append("--");
        requestBody.append(boundary);
        requestBody.append("\r\n");

        if( imageName!=null && imageName.length() > 0 ){
        	requestBody.append("Content-Disposition: form-data; name=\"pic_data\"; filename=\"");
        	requestBody.append(imageName);
            requestBody.append("\"");
            requestBody.append("\r\n");
        }else{
        	requestBody.append("Content-Disposition: form-data; name=\"pic_data\"; filename=\"test.jpg\"");
        	requestBody.append("\r\n");
        }
        
        // The two CRLFs end the part headers. The picture bytes follow directly, with nothing
        // encoded.
        requestBody.append("Content-Type: image/pjpeg");        
        requestBody.append("\r\n");
        requestBody.append("\r\n");

        // The leading CRLF ends the binary data, and the trailing "--" marks the closing delimiter
        // that tells the server no part follows.
        String lastLine = "\r\n--" + boundary + "--\r\n";

        // Header text is turned into bytes with the platform default charset, so non-ASCII in the
        // file name depends on the device's encoding.
        beginPart = requestBody.toString().getBytes();
        endPart = lastLine.getBytes();
        ByteArrayOutputStream byteArrayOutputStream = null;
        try{
            byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(beginPart); //write the_begin_part of request buffer
            byteArrayOutputStream.write(pictureBytes); //write the picture stream
            byteArrayOutputStream.write(endPart);    //write the end_flag_of_end of request buffer
            byteArrayOutputStream.flush();
            byte[] requestBuffer = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            return requestBuffer;
        }catch(Exception ex) {
            return null;
        }
    }

    /**
     * Writes CONFIG as an int count followed by one writeUTF string per album key, then the same
     * for the photo keys. loadConfig reads this layout back in the same order. Errors are printed
     * and swallowed.
     */
    private void saveConfig()
    {
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        byte[] data = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (albumKeys == null) {
                dataOutputStream.writeInt(0);
            } else {
                dataOutputStream.writeInt(albumKeys.size());
            }

            String key;
            int l = albumKeys.size();
            for (int i = 0; i < l; i++) {
                key = (String) albumKeys.elementAt(i);
                dataOutputStream.writeUTF(key); //writeUTF key
            }

            if (photoKeys == null) {
                dataOutputStream.writeInt(0);
            } else {
                dataOutputStream.writeInt(photoKeys.size());
            }

            l = photoKeys.size();
            for (int i = 0; i < l; i++) {
                key = (String) photoKeys.elementAt(i);
                dataOutputStream.writeUTF(key); //writeUTF key
            }
            data = byteArrayOutputStream.toByteArray();

            // Deletes before saving, so a failed delete is logged and the save is still attempted.
            deleteFile("file:///c:/system/webalbum/sina_data/CONFIG");
            saveFile("file:///c:/system/webalbum/sina_data/CONFIG", data);
        } catch(Exception e) {
            System.out.println("saveConfig error:" + e.toString());
            return;
        }
    }

    /**
     * Makes sure the sina_data directory exists, then replaces both key lists with the contents of
     * CONFIG, or with empty lists when the file is absent. A truncated file leaves whatever keys
     * were read before the error.
     */
    private void loadConfig()
    {
        ByteArrayInputStream byteArrayInputStream = null;
        DataInputStream dataInputStream = null;
        boolean makeDir = true;
        try
        {
            // The directory listing names subdirectories with a trailing slash, which is why the
            // match is against "sina_data/". A null listing leaves makeDir true.
            Vector files = SinaAlbumClient.listFiles("file:///c:/system/webalbum/");
            if (files != null) {
                int l = files.size();
                for (int i = 0; i < l; i++) {
                    if (files.elementAt(i).equals("sina_data/")) {
                        makeDir = false;
                        break;
                    }
                }
            }
            // Errors from mkdir are ignored. A missing directory then shows up later as failed
            // reads and writes of the cache files.
            if (makeDir) {
                try {
                    FileConnection hd2 = (FileConnection)Connector.open("file:///c:/system/webalbum/sina_data/");
                    hd2.mkdir();
                    hd2.close();
                } catch (Exception e) {}
            }

            byte[] bytes = SinaAlbumClient.readFile("file:///c:/system/webalbum/sina_data/CONFIG");
            if (bytes != null) {
                albumKeys = null;
                photoKeys = null;
                albumKeys = new Vector();
                photoKeys = new Vector();

                String key;
                byteArrayInputStream = new ByteArrayInputStream(bytes);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // Counts that are zero or negative add no keys, but the second count is still read
                // from its fixed position.
                int l = dataInputStream.readInt();
                if (l > 0) {
                    for (int i = 0; i < l; i++) {
                        key = dataInputStream.readUTF();
                        this.albumKeys.addElement(key);
                    }
                }
                l = dataInputStream.readInt();
                if (l > 0) {
                    for (int i = 0; i < l; i++) {
                        key = dataInputStream.readUTF();
                        this.photoKeys.addElement(key);
                    }
                }                
            } else {

                albumKeys = null;
                photoKeys = null;
                albumKeys = new Vector();
                photoKeys = new Vector();
            }
        }catch( Exception ex ){
            System.out.println("readConfig error:" + ex.toString());
        }
    }

    /**
     * Deletes every cache file of every album and photo key, then empties both lists. CONFIG is
     * not written here, so callers must call saveConfig, directly or through a save method, for
     * the emptied lists to persist.
     */
    private void clearCacheLists()
    {
        String fileName;
        int keySize;

        if (albumKeys != null) {
            keySize = albumKeys.size();
            for (int i = 0; i < keySize; i++) {
                fileName = (String) albumKeys.elementAt(i);
                // Deletes prefix_0, prefix_1... in turn and stops at the first index for which
                // deleteFile returns false, so a gap in the numbering leaves later chunk files on
                // disk.
                for (int j = 0; deleteFile(fileName + "_" + j); j++) {
                }
            }
            albumKeys = null;
            albumKeys = new Vector();
        }

        if (photoKeys != null) {
            keySize = photoKeys.size();
            for (int i = 0; i < keySize; i++) {
                fileName = (String) photoKeys.elementAt(i);
                for (int j = 0; deleteFile(fileName + "_" + j); j++) {
                }
            }
            photoKeys = null;
            photoKeys = new Vector();
        }
    }

    /**
     * Returns the position in albumKeys of the cache prefix for this page and page size, or -1
     * when that listing is not cached.
     */
    private int findAlbumIndex(int page, int pageSize) {
        // The double underscore matches the prefix getCategories builds from "ALBUM_" plus
        // "_page_size". For page 1 and size 20 both give .../ALBUM__1_20.
        String key = "file:///c:/system/webalbum/sina_data/ALBUM__" + page + "_" + pageSize;
        if( this.albumKeys == null ) {
            return -1;
        }
        for( int i=0; i<this.albumKeys.size(); i++ ) {
            String tmpKey = (String)this.albumKeys.elementAt(i);
            if( tmpKey.equals(key) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only when the exact prefix C_ + categoryId + _page_pageSize is in photoKeys, so the
     * same album under a different page size is a cache miss.
     */
    private boolean hasPhotoCache(String categoryId, int page, int pageSize)
    {
        String suffix = "_" + page + "_" + pageSize;
        String key = "file:///c:/system/webalbum/sina_data/C_" + categoryId + suffix;
        if ((photoKeys != null) && (photoKeys.size() > 0)) {
            for(int i = 0; i < photoKeys.size(); i++) {
                if( key.equals(photoKeys.elementAt(i)) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes the photo listing as chunk files prefix_0, prefix_1... and then records prefix in
     * photoKeys and saves CONFIG. The key is added only after the files are written, so a key
     * never points at files that were never saved.
     */
    private void savePhotoCache(PhotoCategory phc, String prefix)
    {
        int nb = 0;
        int i = 0;

        // Keeps the list to at most 200 entries before the new key is added, dropping the oldest
        // keys first. Their chunk files are not deleted here.
        while((photoKeys == null ? 0 : photoKeys.size()) > 200)
        {
            photoKeys.removeElementAt(0);
        }
        
        byte[][] data = serializeCategoryPhotos(phc);

        nb = 0;
        if (data != null) {
        	nb =data.length;
        }

        // Block 0 holds the header and each later block holds up to ten serialized entries. The
        // readers rebuild the whole stream by concatenating these files in index order.
        saveFile(prefix + "_" + 0, data[0]);
        for( i=1; i<nb; i++ ) {
            saveFile(prefix + "_" + i, data[i]);
        }

        photoKeys.addElement(prefix);
        saveConfig();
    }

    /**
     * Album counterpart of savePhotoCache: serializes col into chunk files under prefix, appends
     * prefix to albumKeys and saves CONFIG.
     */
    private void saveCategoryCache(CategoryResult col, String prefix)
    {
        int nb = 0;
        int i = 0;

        byte[][] data = serializeCategories(col);
        nb = 0;
        if (data != null) {
        	nb =data.length;
        }

        saveFile(prefix + "_" + 0, data[0]);
        for( i=1; i<nb; i++ ) {
            saveFile(prefix + "_" + i, data[i]);
        }

        albumKeys.addElement(prefix);
        saveConfig();
    }

    /**
     * Reads header file prefix_0, takes the entry count from its third int, and appends the chunk
     * files that count calls for. The joined stream is then parsed into col in place. On any
     * failure it parses whatever bytes it already has.
     */
    private void loadCategoryCache(CategoryResult col, String prefix)
    {
        byte[] b = readFile(prefix + "_" + 0);
        byte[] bytes = b;
        try
        {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            dataInputStream.readInt();
            dataInputStream.readInt();
            // Chunk files hold ten entries each, so this is the count divided by ten and rounded
            // up. For 25 albums that gives (25 + 9) / 10 = 3 chunk files, _1 to _3.
            int chunkCount = (dataInputStream.readInt() + 10 - 1) / 10;
            dataInputStream.close();
            byteArrayInputStream.close();
            DataOutputStream dataOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(b);

            for(int x = 0; x < chunkCount; x++)
            {
                // Chunk names come from the first entry of albumKeys, not from the prefix
                // argument.
                String chunkName = albumKeys.elementAt(0) + "_" + (x + 1);
                b = readFile(chunkName);
                dataOutputStream.write(b);
            }

            b = null;
            bytes = byteArrayOutputStream.toByteArray();
        }
        catch(Exception e) {}

        // parseCategories clears col and fills it, so the caller's object receives the cached
        // albums.
        col = parseCategories(bytes, col);
    }

    /**
     * Returns one page of albums in col. It serves from the file cache when forceRefresh is false
     * and this page is cached, and otherwise fetches the page from the network. A fetch always
     * wipes every cached listing first and caches the fresh page only when it returns 1.
     */
    public final int getCategories(boolean forceRefresh, int page, int pageSize, CategoryResult col)
    {
        // Reloads the key lists from CONFIG on every call, so the lists reflect the files even if
        // another path changed them.
        this.loadConfig();
        String suffix = "_" + page + "_" + pageSize;
        // Stored in a static field, so concurrent callers or instances overwrite each other's
        // cache name.
        albumCacheName = "file:///c:/system/webalbum/sina_data/ALBUM_" + suffix;
        int result;

        int keyIndex = 0; 
        // A forced refresh skips the cache lookup. The listing is cleared and re-fetched, and a
        // failed fetch returns its code with the cache left empty.
        if (forceRefresh) {
            this.clearCacheLists();
            result = this.listCategories(page, pageSize, col);
            if (result == 1) {
                this.saveCategoryCache(col, albumCacheName); 
            }
            return result;
        } else {
            // A cache hit always returns 1. The cached page is not checked against the server.
            keyIndex = this.findAlbumIndex(page, pageSize);
        	if( keyIndex>=0 ) {
        		loadCategoryCache(col, albumCacheName);
        		return 1;
        	}
        }

        // A cache miss takes the same clear, fetch and save steps as the forced path.
        this.clearCacheLists();
        result = this.listCategories(page, pageSize, col);
        if (result == 1) {
            this.saveCategoryCache(col, albumCacheName);
        }
        return result;
    }
    
    
    /**
     * Reassembles a chunked photo cache. It reads the header file fprefix_0, skips past the fields
     * serializeCategoryPhotos wrote, reads the photo count and appends ceil(count / 10) chunk
     * files. Any failure returns just the header bytes, or null when the header file is missing.
     */
    private static byte[] readChunkedBytes(String fprefix)
    {
        byte[] b = readFile(fprefix + "_" + 0);
        byte[] bytes = b;

        int chunkCount = 0;
        try
        {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            dataInputStream.readInt();
            dataInputStream.readInt();
            // Skips the five header strings (id, create time, name, memo, cover) to reach the
            // photo count int.
            for(int s = 0; s < 5; s++)
            {
                dataInputStream.readUTF();
            }
            chunkCount = (dataInputStream.readInt() + 10 - 1) / 10;
            dataInputStream.close();
            byteArrayInputStream.close();
            DataOutputStream dataOutputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.write(b);

            for(int x = 0; x < chunkCount; x++)
            {
                String chunkName = fprefix + "_" + (x + 1);
                b = readFile(chunkName);
                dataOutputStream.write(b);
            }

            b = null;
            bytes = byteArrayOutputStream.toByteArray();
        }
        catch(Exception e) {}
        return bytes;
    }

    /**
     * Returns one page of an album's photos in phc. The cache is used when forceRefresh is false
     * and this category, page and size are cached, and the network is used otherwise. Unlike
     * getCategories, a fetch does not clear other cached listings, so earlier photo pages stay
     * cached.
     */
    public final int getCategoryPhotos(boolean forceRefresh, int page, int pageSize, String categoryId, PhotoCategory phc)
    {
        boolean exists;
        this.loadConfig();
        String suffix = "_" + page + "_" + pageSize;
        
        // Static like albumCacheName, so overlapping calls share and overwrite it.
        photoCacheName = "file:///c:/system/webalbum/sina_data/C_" + categoryId + suffix;
        int result;
        if (!(forceRefresh)) {
            exists = this.hasPhotoCache(categoryId, page, pageSize);
            if (exists) {
                byte b[] = readChunkedBytes(photoCacheName);
                // parseCategory fills phc in place, so the caller's object holds the cached photos
                // even though the local variable is reassigned.
                phc = this.parseCategory(b, phc);
                return 1;
            }
        }

        result = this.listCategoryPhotos(page, pageSize, categoryId, phc);
        if (result != 1) {
            return result;
        }

        // Only a successful fetch with a non-null key array is cached, so failures never overwrite
        // an existing cache entry.
        if ((phc.getPhotoKeys() != null)) {
            this.savePhotoCache(phc, photoCacheName);
        }

        return result;
    }

    /**
     * Reads the joined album cache stream: total, page, count, then that many serialized
     * categories. It clears col first, so a stream that breaks part way leaves only the categories
     * read so far.
     */
    private CategoryResult parseCategories(byte[] b, CategoryResult col)
    {
        col.clear();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(b);
        DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try
        {
            col.setTotal(dataInputStream.readInt());
            int page = dataInputStream.readInt();
            int nc = dataInputStream.readInt();
            for( int i=0; i<nc; i++ ) {
            	// readCategory catches its own errors, so a broken record is still added, partly
            	// filled, and the loop continues.
            	col.add(readCategory(dataInputStream));
            }
        }
        catch(Exception ex) {}
        return col;
    }

    /**
     * Serializes col into blocks: block 0 holds total, page and count, and each later block holds
     * the bytes of up to ten categories. The array has ceil(count / 10) + 1 slots, which
     * loadCategoryCache relies on when it computes how many chunk files to read.
     */
    private byte[][] serializeCategories(CategoryResult col)
    {
        byte[][] data = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(col.getTotal());
            dataOutputStream.writeInt(col.getPage());
            String keys[] = col.getIds();
            int size = keys.length;

            // one header block plus one block per 10 categories
            data = new byte[(size + 10 - 1) / 10 + 1][];

            int nb =0;
            // Count is written into the header block so readers know how many chunk files follow.
            dataOutputStream.writeInt(size);
            data[nb++] = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();
            
            for(int j = 0; j < size; j++)
            {
                PhotoCategory phc = col.getCategory(keys[j]);
                byte[] b = serializeCategory(phc);
                dataOutputStream.write(b);
                // True when j + 1 is 10, 20, 30 and so on. For 25 albums, j = 9 and j = 19 close
                // blocks 1 and 2, and the last five go into block 3.
                if(((j + 1) - 10) % 10 == 0)
                {
                    data[nb++] = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.reset();
                }
            }

            // With a count that is a multiple of ten, every group was already stored in the loop,
            // so no partial block remains.
            if(size % 10 > 0)
            {
                data[nb] = byteArrayOutputStream.toByteArray();
            }
        }
        catch(Exception e) {}
        return data;
    }

    /**
     * Reads the per-category record in serializeCategory's order: an int, then id, create time,
     * name, memo, cover and visibility. A read error returns the object with only the fields read
     * so far.
     */
    private static PhotoCategory readCategory(DataInputStream dataInputStream)
    {
    	PhotoCategory phc = new PhotoCategory();
        try
        {
        	phc.setCount(dataInputStream.readInt());
        	phc.setId(dataInputStream.readUTF());
        	phc.setCreateTime(dataInputStream.readUTF());
        	phc.setName(dataInputStream.readUTF());
        	phc.setMemo(dataInputStream.readUTF());
        	phc.setCover(dataInputStream.readUTF());
        	phc.setVisible(dataInputStream.readUTF());
        }catch(Exception ex3){}
        return phc;
    }

    /**
     * Writes an int from getIndex followed by six strings through writeString, so empty or null
     * fields come back as a single space. It returns null if writing fails.
     */
    private byte[] serializeCategory(PhotoCategory phc)
    {
        byte[] bytes = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(phc.getIndex());
            writeString(dataOutputStream, phc.getId()); // albumId
            writeString(dataOutputStream, phc.getCreateTime()); // createTime
            writeString(dataOutputStream, phc.getName()); // albumName
            writeString(dataOutputStream, phc.getMemo()); // description
            writeString(dataOutputStream, phc.getCover()); // cover
            writeString(dataOutputStream, phc.getVisible()); // visible
            bytes = byteArrayOutputStream.toByteArray();
        }
        catch(Exception e) {}
        return bytes;
    }

    /**
     * Reads the photo cache layout written by serializeCategoryPhotos: index, count, five strings
     * with no visibility field, the photo count, then that many photos. Photos already in phc are
     * cleared first, and a read error keeps what was read.
     */
    private PhotoCategory parseCategory(byte[] data, PhotoCategory phc)
    {
        phc.clearPhotos();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dataInputStream = new DataInputStream(bais);
        try
        {
            int index = dataInputStream.readInt();
        	phc.setCount(dataInputStream.readInt());
            phc.setId(dataInputStream.readUTF());
            phc.setCreateTime(dataInputStream.readUTF());
            phc.setName(dataInputStream.readUTF());
            phc.setMemo(dataInputStream.readUTF());
            phc.setCover(dataInputStream.readUTF());
            int photoCount = dataInputStream.readInt();
            for( int i=0; i<photoCount; i++ ) {
            	phc.addPhoto( readPhoto(dataInputStream) );
            }
        }
        catch(Exception ex) {}
        return phc;
    }

    /**
     * Serializes an album and its photos into blocks. Block 0 holds index, count, five header
     * strings and the photo count, and each later block holds up to ten serialized photos. The
     * block count matches what readChunkedBytes computes from the stored photo count.
     */
    private byte[][] serializeCategoryPhotos(PhotoCategory phc)
    {
        byte[][] data = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);

            dataOutputStream.writeInt(phc.getIndex());
            dataOutputStream.writeInt(phc.getCount());
            writeString(dataOutputStream, phc.getId()); // albumId
            writeString(dataOutputStream, phc.getCreateTime()); // createTime
            writeString(dataOutputStream, phc.getName()); // albumName
            writeString(dataOutputStream, phc.getMemo()); // description
            writeString(dataOutputStream, phc.getCover()); // cover

            String[] keys = phc.getPhotoKeys();
            int size = keys.length;
            // one header block plus one block per 10 photos
            data = new byte[(size + 10 - 1) / 10 + 1][];

            int nb =0;
            dataOutputStream.writeInt(size);
            data[nb++] = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.reset();
            for (int j = 0; j < size; j++) {
                Photo photo = phc.getPhoto(keys[j]);
                byte[] b = serializePhoto(photo);
                dataOutputStream.write(b);
                // Same grouping test as in serializeCategories: a block closes after every tenth
                // photo.
                if( ((j + 1) - 10) % 10 == 0) {
                    data[nb++] = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.reset();
                }
            }
            // Bytes left after the last full group of ten go into the slot after the last full
            // block.
            byte[] rest = byteArrayOutputStream.toByteArray();
            if (rest != null) {
                data[nb] = rest;
            }
        }
        catch(Exception e) {}
        return data;
    }

    /**
     * Reads one photo in serializePhoto's field order: index, pic id, create time, title, memo,
     * sized view, thumbnail. A read error returns a partly filled Photo.
     */
    private static Photo readPhoto(DataInputStream dataInputStream)
    {
    	Photo ph = new Photo();
        try
        {
            ph.setIndex(dataInputStream.readInt());
            ph.setPicId(dataInputStream.readUTF());
            ph.setCreateTime(dataInputStream.readUTF());
            ph.setTitle(dataInputStream.readUTF());
            ph.setMemo(dataInputStream.readUTF());
            ph.setSizedView(dataInputStream.readUTF());
            ph.setThumbnail(dataInputStream.readUTF());
        }
        catch(Exception e) {}
        return ph;
    }

    /**
     * Writes one photo record in the order readPhoto expects. Any reordering must change both
     * methods together or cached files become unreadable.
     */
    private byte[] serializePhoto(Photo photo)
    {
        byte[] bytes = null;
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;

        try
        {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        	dataOutputStream.writeInt(photo.getIndex());
        	writeString(dataOutputStream, photo.getPicId());
        	writeString(dataOutputStream, photo.getCreateTime());
        	writeString(dataOutputStream, photo.getTitle());
        	writeString(dataOutputStream, photo.getMemo());
        	writeString(dataOutputStream, photo.getSizedView());
        	writeString(dataOutputStream, photo.getThumbnail());
            bytes = byteArrayOutputStream.toByteArray();
        }
        catch(Exception e) {}
        return bytes;
    }

    /**
     * writeUTF cannot take null, so null and empty strings are written as one space. Cached empty
     * fields therefore come back as " " instead of "".
     */
    private static void writeString(DataOutputStream dos, String s)
    {
        try
        {
            if(s == null || s.length() < 1)
            {
                dos.writeUTF(" ");
                return;
            }
            dos.writeUTF(s);
        }
        catch(Exception e) {}
    }

    /**
     * Returns the entry names in the directory, or null when it does not exist or opening or
     * listing fails. The connection is closed on every path.
     */
    private static Vector listFiles(String path)
    {
        FileConnection hd = null;
        try {
            hd = (FileConnection)Connector.open(path);
            if (!hd.exists()) {
                return null;
            }
            Vector files = new Vector(0, 1);
            for (Enumeration enm = hd.list();enm.hasMoreElements();) {
                files.addElement(enm.nextElement());
            }
            return files;
        } catch (Exception e) {
            System.out.println("list Error:" + e.toString());
        } finally {
            close(null, null, hd);
        }
        return null;
    }

    /**
     * Does nothing for null bytes, which covers failed serializers. Write errors are only printed,
     * so callers cannot tell whether the file was saved.
     */
    private static void saveFile(String path, byte[] bytes)
    {
        if (bytes == null) {
            return;
        }
        FileConnection hd = null;
        OutputStream os = null;
        try {
            hd = (FileConnection)Connector.open(path);
            if (!hd.exists()) {
                // A new file is created empty and marked writable before its output stream is
                // opened.
                hd.create();
                hd.setWritable(true);
            } else {
                // The stream overwrites from the start; a shorter save must not keep the old tail.
                hd.truncate(0);
            }
            os = hd.openOutputStream();

            os.write(bytes);
            os.flush();
        } catch(Exception e) {
            System.out.println("save File Error:" + e.toString());
        } finally {
            close(null, os, hd);
        }
    }

    /**
     * Returns true when the file existed and was deleted.
     */
    private static boolean deleteFile(String path)
    {
        FileConnection hd = null;
        try {
            hd = (FileConnection)Connector.open(path);
            if (hd.exists()) {
                hd.delete();
                return true;
            }
        } catch(Exception e) {
            // Errors also return false, which ends the numbered delete loop in clearCacheLists as
            // if the file were missing.
            System.out.println("delete File Error:" + e.toString());
        } finally {
            close(null, null, hd);
        }
        return false;
    }

    /**
     * Returns the whole file or null when it is missing or unreadable. The buffer is sized from
     * fileSize, cast to int, and readFully fails if fewer bytes arrive.
     */
    private static byte[] readFile(String path)
    {
        InputStream is = null;
        FileConnection hd = null;
        byte[] bytes = null;
        try {
            hd = (FileConnection)Connector.open(path);
            if (!hd.exists()) {
                return null;
            }
            is = hd.openInputStream();
            bytes = new byte[(int)hd.fileSize()];
            new DataInputStream(is).readFully(bytes);
        } catch(Exception e) {
            System.out.println("read File Error:" + path + e.toString());
            return null;
        } finally {
            close(is, null, hd);
        }
        return bytes;
    }

    /**
     * Closes the input, the output and then the connection, in that order. Because one try covers
     * all three, an exception from an earlier close skips the later ones.
     */
    private static void close(InputStream is, OutputStream os, FileConnection hd)
    {
        try {
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (hd != null) {
                hd.close();
            }
        } catch(Exception e) {}
    }
}
