/*
 * Runs a content handler server for a web photo album. Requests arriving through the platform
 * Registry are drained by handleRequests, which sends download and upload actions to a queue
 * shared with a TransferManager and parks every other action in pendingInvocations. A worker
 * thread started by startApp runs run, which answers the parked requests one at a time in
 * processNextInvocation by calling SinaAlbumClient and writing key=value reply arguments back onto
 * each Invocation. Both vectors are locked on themselves because the request listener and the
 * worker thread touch them, and the client object is shared with the TransferManager. After
 * idleTimeoutMillis with nothing to do, the worker shuts down the transfers and destroys the
 * MIDlet.
 */
package com.sonyericsson.sinaalbum;

import com.sonyericsson.content.InvocationPart;
import com.sonyericsson.content.MultipartInvocation;
import com.sonyericsson.content.MultipartInvocationFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.midlet.MIDlet;

import unnamed.CategoryResult;
import unnamed.HttpClient;
import unnamed.Photo;
import unnamed.PhotoCategory;
import unnamed.SinaAlbumClient;

/**
 * Runnable supplies the worker loop in run, and RequestListener lets the server report new
 * requests through invocationRequestNotify.
 */
public class MIDletTmpl extends MIDlet implements Runnable, RequestListener {

    /**
     * Listing limits kept as statics. initApp resets them to these defaults and then overrides
     * them from system properties, and the list action reads them to choose pageLimit.
     */
    public static int albumMaxNum = Integer.MAX_VALUE;
    public static int photoMaxNum = Integer.MAX_VALUE;
    /**
     * When true, both album and photo listings are capped at segmentMaxNum instead of albumMaxNum
     * or photoMaxNum.
     */
    public static boolean supportSegment = false;
    public static int segmentMaxNum = 20;

    
    /**
     * Non-transfer requests waiting for the worker thread, oldest first. Every access locks the
     * vector itself.
     */
    private Vector pendingInvocations = new Vector();
    /**
     * Download and upload requests. This same Vector is handed to the TransferManager, and each
     * addition is made under its lock together with notifyWork.
     */
    private Vector transferQueue = new Vector();
    private boolean started = false;
    private ContentHandlerServer server;
    /**
     * Idle time in milliseconds after which run exits. The TimeOut application property, in
     * seconds, replaces it when it parses and is above 20.
     */
    private long idleTimeoutMillis = 60 * 1000;
    private TransferManager transferManager = null;
    /**
     * Cleared when run exits, after which handleRequests stops taking new requests.
     */
    private boolean running = true;
    /**
     * Created once, from the URL of the first download or upload request that carries one.
     */
    private ServerSession serverSession = null;
    /**
     * Set for each request from whether its URL ends in '/'. It then decides whether list replies
     * carry raw resource URLs or encoded ones with type and size hints.
     */
    private boolean useProxyUrls = false;
    /**
     * Created in startApp, and the handlers recreate it if it is null. The same instance is passed
     * to the TransferManager.
     */
    private SinaAlbumClient client;
    
    /**
     * Destroys the MIDlet.
     * @param cond Is ignored.
     */
    protected void destroyApp(boolean cond) {   
        // Closes the log; run calls this itself just before notifyDestroyed.
        Logger.close();
    }
 
    /**
     * Can not be paused.
     */
    protected void pauseApp() {
     
    }
 
    /**
     * Sets up logging on every call, even on a resume, where everything after the started guard is
     * skipped.
     */
    protected void startApp() {
        Logger.setLogFile("file:///e:/other/sina.txt");
        Logger.setLevel(1);
        
        // Guards against repeated startApp calls, so a resume keeps the client that a
        // TransferManager already built was constructed with.
        if (started) 
        {
            return;
        }
        started = true;
        client = new SinaAlbumClient("");
        
        try {
            String mainClass = this.getClass().getName();
   
            // The server is looked up by the runtime class name. If the lookup throws, the
            // exception is swallowed and server stays null, so handleRequests returns at once and
            // only the idle timeout remains.
            this.server = Registry.getServer(mainClass);
 
            this.server.setListener(this);
            handleRequests();
        }
        catch (Exception ex) 
        {
            // IGNORE
        }
 
        String timeout = this.getAppProperty("TimeOut");
        if (timeout!=null)
        {
            try 
            {
                long newTimeout = Long.parseLong(timeout);
                // Values of 20 seconds or less, or values that fail to parse, keep the current
                // timeout. For example, "30" gives 30000 ms.
                if (newTimeout>20)
                {
                    idleTimeoutMillis = (newTimeout * 1000);
                }
            } 
            catch (Exception e) 
            {
                // IGNORE
            }
        }
        
        // read the album limits from the system properties .
        initApp();
        
            
        // The worker thread starts only after the limits have been read, so the first list request
        // it answers sees them.
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * To initialize the application.
     */
    public void initApp()
    {
        // initialize the member variable .
        albumMaxNum = Integer.MAX_VALUE;
        // Each property, when present, must be a decimal integer; otherwise Integer.parseInt
        // throws NumberFormatException, which is not caught here. Absent properties keep the
        // defaults just restored, so a second call does not inherit earlier values.
        photoMaxNum = Integer.MAX_VALUE;
        supportSegment = false;
        segmentMaxNum = 20;
        String prop = null;
        if ((prop = getProperty("WebAlbum-Album-MaxNum")) != null) {
            albumMaxNum = Integer.parseInt(prop);
        }
        if ((prop = getProperty("WebAlbum-Photo-MaxNum")) != null) {
            photoMaxNum = Integer.parseInt(prop);
        }
        // Only the exact string "Y" turns segment mode on; "y" or "yes" leave it off.
        if ((prop = getProperty("WebAlbum-SupportSegment")) != null && prop.equals("Y")) {
            supportSegment = true;
        }
        if ((prop = getProperty("WebAlbum-Segment-MaxNum")) != null) {
            segmentMaxNum = Integer.parseInt(prop);
        }
    }
    
    /**
     * Reads a system property, not a JAD attribute; startApp uses getAppProperty for those.
     */
    public String getProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * Copies a bundled resource to a file URL once, creating the parent directory if needed. An
     * existing target is left as it is. Returns true when the target already existed or the copy
     * finished, and false on any exception.
     */
    private boolean ensureResourceCopied(String resourcePath, String resourceTarget) {
        try {
            // create directory first
            String resourceDir = resourceTarget.substring(0, resourceTarget.lastIndexOf('/'));
            
            // The directory is everything before the last '/': a target ending in /album/icon.jpg
            // gives /album. It is opened with a trailing '/' because FileConnection addresses
            // directories that way.
            FileConnection fc = (FileConnection)Connector.open(resourceDir + '/', Connector.READ_WRITE, false);
            if (!fc.exists()) {
                fc.mkdir();
            }
            fc.close();
            
            // copy file to correct position
            fc = (FileConnection)Connector.open(resourceTarget, Connector.READ_WRITE, false);
            if (fc.exists()) {
                fc.close();
            }
            else {
                fc.create();
                OutputStream os = fc.openOutputStream();
                
                InputStream is = getClass().getResourceAsStream(resourcePath);
                byte[] buffer = null;
                try {
                    buffer = new byte[is.available()];
                    is.read(buffer);
                }
                catch (Exception ex) {
                }
                
                os.write(buffer);
                os.flush();
                os.close();
                is.close();
                
                fc.close();
            }
            
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Synchronized because startApp and the listener callback both call it. getRequest(false) does
     * not block, so the loop empties whatever the server holds right now and then returns.
     */
    public synchronized void handleRequests() 
    {
        if (this.server == null) 
        {
            return;
        }
        if (!this.running)
        {
            return;
        }
 
        Invocation invocation;
        while ((invocation = this.server.getRequest(false)) != null) 
        {
            String action = invocation.getAction();
            
            if (action.equals("download") || action.equals("upload")) 
            {
                // The session and TransferManager are built once, from the first transfer request
                // that has a URL. A transfer that arrives with a null URL before then is still
                // queued, but no manager exists yet to be notified.
                if (this.serverSession==null)
                {
                    String baseUrl = invocation.getURL();
                    if (baseUrl!=null)
                    {
                        this.serverSession = new ServerSession(baseUrl);
                        if (this.transferManager==null)
                        {
                            // The manager receives the server, the shared queue, the session and
                            // the client, so it sees every transfer queued below.
                            this.transferManager = new TransferManager(this.server, this.transferQueue, this.serverSession, this.client);
                        }
                    }
                }   
                synchronized (this.transferQueue) 
                {
                    this.transferQueue.addElement(invocation);
                    if (this.transferManager!=null)
                    {
                        this.transferManager.notifyWork();
                    }
                }
            } 
            else 
            {
                // Synchronized to avoid access from another thread conflict
                synchronized (this.pendingInvocations) {
                    this.pendingInvocations.addElement(invocation);
                }
            }
        }
    }
 
    /**
     * Each pass of the worker loop either waits on busy transfers, answers one parked request, or
     * sleeps. lastAction is reset whenever there is work, so the timeout counts only unbroken idle
     * time.
     */
    public void run() 
    {
         long lastAction = System.currentTimeMillis();
         // With the default 60000 ms, one minute with no pending requests and no transfer in
         // progress ends the loop.
         while (Math.abs(System.currentTimeMillis()-lastAction) < this.idleTimeoutMillis) 
         {
             try
             {
                 int invocationCount = 0;
                 // Synchronized to avoid access from another thread conflict
                 synchronized (this.pendingInvocations) 
                 {
                     invocationCount = this.pendingInvocations.size();                
                 }
  
                 // While the TransferManager reports it is not ready, the idle clock is held and
                 // parked requests wait. This branch is checked first, so no request is answered
                 // during that time.
                 if (this.transferManager!=null && !this.transferManager.isReady())
                 {
                     lastAction = System.currentTimeMillis();
                 }
                 else if (invocationCount > 0) 
                 {
                     lastAction = System.currentTimeMillis();
                     
                     // The clock is reset again afterwards, so a slow service call does not count
                     // as idle time.
                     processNextInvocation();
                     lastAction = System.currentTimeMillis();
                 } 
                 else 
                 {
                     try 
                     {
                         // The 200 ms pause bounds how long a newly parked request waits when
                         // nothing else is happening.
                         Thread.sleep(200);
                     } 
                     catch(Exception ex) 
                     {
                     }
                 }
             }
             catch (Exception ex)
             {
                 // IGNORE
             }
         }
         // From here on, handleRequests ignores new requests.
         running = false; 
         
         // release resources .
         try {
             // Shutdown order is transfers first, then the server session, then the MIDlet itself.
             if(this.transferManager != null)
             {
                 this.transferManager.shutdown();
             }
             if(this.serverSession != null)
             {
                 this.serverSession.close();
             }
            
             this.destroyApp(true);
             this.notifyDestroyed();
         }
         catch (Exception ex) {
             // IGNORE
         }
     }

    /**
     * Takes the oldest parked request, builds reply arguments for its action and finishes it.
     * Returns 1 when a request was handled and 0 when the queue was empty.
     */
    private int processNextInvocation() 
    {
        int invocationCount = 0;
        synchronized (this.pendingInvocations) 
        {
            invocationCount = this.pendingInvocations.size();
        }
 
        // The size is read and the head removed under separate locks. The only removal is here, on
        // the worker thread, so the queue cannot shrink between the two.
        if (invocationCount > 0) 
        {
            if (this.transferManager!=null)
            {
                // Transfers are paused while a request is answered.
                this.transferManager.setPaused(true);
            }
            Invocation invocation;
            
            synchronized (this.pendingInvocations) 
            {
                invocation = (Invocation) this.pendingInvocations.elementAt(0);
                this.pendingInvocations.removeElementAt(0);
            }
  
            // A request that throws, such as one without a URL or args, is still finished, and
            // the transfers resume.
            try {
            String action = invocation.getAction();
            
            String contextPath = invocation.getURL();
            useProxyUrls = false;
            // A trailing '/' on the request URL selects proxy URLs and is stripped. So ".../ctx/"
            // becomes ".../ctx", and the icon is copied to ".../ctx/icon.jpg".
            if (contextPath.endsWith("/"))
            {
                useProxyUrls = true;
                contextPath = contextPath.substring(0, contextPath.length()-1);
            }
            
            invocation.getType();
            String[] args = invocation.getArgs();
            invocation.getData();
            invocation.getInvokingAppName();
            
            // The user counts as signed in when loginTime is non-zero. Only the signed-out reply
            // advertises video limits, where 104857600 is 100 × 1024 × 1024.
            if (action.equals("info")) {
                if (this.client != null && this.client.account.loginTime != 0)
                {
                    // Both info replies advertise sign-in and the sign-up page; only the signed-in
                    // one names the user.
                    args = new String[] {
                        "result=ok",
                        "auth:enabled=true",
                        "auth:sign-up-url=http://3g.sina.com.cn/prog/wapsite/blog/Register.php?imedia=p",
                        "user:name=" + this.client.account.userName,
                        "user:nickname=" + this.client.account.nickname
                    };
                }
                else
                {
                    args = new String[] {
                            "result=ok",
                            "auth:enabled=true",
                            "auth:sign-up-url=http://3g.sina.com.cn/prog/wapsite/blog/Register.php?imedia=p",
                            "video:max-size=104857600",
                            "video:max-length=3600"
                        };
                }
              
               
                invocation.setArgs(args);
                
                // copy resources application icon .
                if (ensureResourceCopied("/icon.jpg", contextPath + "/icon.jpg")) {
                    // The reply URL points at the copied icon only if the copy succeeded;
                    // otherwise the request's URL is left unchanged.
                    invocation.setURL(contextPath + "/icon.jpg");
                }
            } 
            else if (action.equals("capabilities")) {
                // The item type comes from args[0] alone. A type that matches none of these
                // branches leaves args as received, so the request's own arguments are sent back.
                if (args[0].equals("item:type=item")) {
                    args = new String[] {
                        "result=ok",
                        "item:type=item",
                        "capability:item:type=item;entry;credentials;album;content&mandatory=true"
                    };
                }
                else if (args[0].equals("item:type=credentials")) {
                    args = new String[] {
                    	"result=ok",
                        "item:type=credentials",
                        "capability:user:login=&mandatory=true",
                        "capability:user:password=&mandatory=true",
                        "capability:captcha:id=&mandatory=false",
                        "capability:captcha:response=&mandatory=false"
                    };
                }
                else if (args[0].equals("item:type=album")) {
                    args = new String[] {
                    	"result=ok",
                        "item:type=album",
                        "capability:album:title=&mandatory=true&max-value-length=100",
                        "capability:album:description=&mandatory=false&max-value-length=1000",
                        "capability:album:access=public&mandatory=false"
                    };
                }
                else if (args[0].equals("item:type=content")) {
                    args = new String[] { 
                    	"result=ok",
                        "item:type=content",
                        "capability:content:description=&mandatory=false&max-value-length=1000",
                        "capability:album:id=&mandatory=true&max-value-length=1000"
                    };
                }
                else if (args[0].equals("item:type=comment")) {
                    // Comments are also answered as unsupported by the list action.
                    args = new String[] {
                    	"result=not supported"
                    };
                }
                
                invocation.setArgs(args);
            } 
            else if (action.equals("sign-in")) {
            	if(this.client == null)
            	{
            		this.client = new SinaAlbumClient("");
            	}
                String user = ArgUtil.getArgValue(args, "user:login=");
                String pass = ArgUtil.getArgValue(args, "user:password=");
                
                String screenSize = this.getAppProperty("ScreenSize");
                // ScreenSize falls back to "240x320" when the property is absent or empty.
                int status = this.client.login(user, pass, screenSize == null || screenSize.length() <= 0 ? "240x320" : screenSize);
                // Status 1 means success. Both -1 and every other value give the same replies:
                // "not authorized" with the client's message when there is one, and "service
                // error" when there is not.
                if(1 == status)
                {
                    args = new String[] {
                            "result=ok",
                            "auth:status=authorized", 
                            "user:name=" + this.client.account.userName,
                            "user:nickname=" + this.client.account.nickname
                    };
                    invocation.setArgs(args);
                }
                else if(-1 == status)
                {
                	if(this.client.errorMessage == null)
                	{
                		args = new String[] {
                                "result=service error"
                        };	
                	}
                	else
                	{
                		args = new String[] {
                                "result=not authorized",
                                "detailed-result=" + this.client.errorMessage
                        };
                	}
                    
                    invocation.setArgs(args);
                }
                else
                {
                    if(this.client.errorMessage == null)
                	{
                		args = new String[] {
                                "result=service error"
                        };	
                	}
                	else
                	{
                		args = new String[] {
                                "result=not authorized",
                                "detailed-result=" + this.client.errorMessage
                        };
                	}
                    invocation.setArgs(args);
                }
                
            } 
            else if (action.equals("sign-out")) {
                if(this.client == null)
                {
                    this.client = new SinaAlbumClient("");
                }
                // The reply is always ok; the outcome of logout is not examined.
                this.client.logout();

                args = new String[] {
                        "result=ok"
                };
                invocation.setArgs(args);
            } 
            else if (action.equals("add")) {
                // Only albums can be added; content and every other type get "not supported".
                if(args[0].equals("item:type=album")){
                    CategoryResult categoryResult = new CategoryResult();
                    String title = ArgUtil.getArgValue(args, "album:title=");
                    String description = ArgUtil.getArgValue(args, "album:description=");
                    String flag = ArgUtil.getArgValue(args, "album:access=");
                    
                    if(this.client == null){
                        this.client = new SinaAlbumClient("");
                    }
                    
                    int status = this.client.addCategory(title, description, flag, categoryResult);
                    Logger.log("Add album:" + status);
                    if(1 == status){
                        String ids[] = null;
                        PhotoCategory photoCategory = null;
                        // The reply describes the first id in the result. If there is no id, or no
                        // category is found for it, the reply is "unknown error" even though the
                        // service reported success.
                        if((ids = categoryResult.getIds()) != null && ids.length != 0){
                            if((photoCategory = categoryResult.getCategory(ids[0]))!= null){
                                args = new String[]{
                                        "result=ok",
                                        "item:type=album",
                                        "album:id=" + ids[0],
                                        "album:title=" + photoCategory.getName(),
                                        "album:description=" + photoCategory.getMemo(),
                                        "album:timestamp=" + photoCategory.getCreateTime()
                                };
                            }else{
                                args = new String[] {
                                        "result=unknown error"
                                };
                            }
                           
                        }
                        else
                        {
                            args = new String[] {
                                    "result=unknown error"
                            };
                        }
                        
                    }
                    else if(-1 == status)
                    {
                    	// Unlike sign-in, every failed status here maps to "service error".
                    	// detailed-result is added only when errorMessage is set.
                    	if(this.client.errorMessage == null)
                    	{
                    		args = new String[] {
                                    "result=service error"
                            };
                    	}
                    	else
                    	{
                    		args = new String[] {
                                    "result=service error",
                                    "detailed-result=" + this.client.errorMessage
                            };
                    	}
                    }
                    else
                    {
                        if(this.client.errorMessage == null)
                    	{
                    		args = new String[] {
                                    "result=service error"
                            };
                    	}
                    	else
                    	{
                    		args = new String[] {
                                    "result=service error",
                                    "detailed-result=" + this.client.errorMessage
                            };
                    	}
                    }
                    
                    
                }else{
                    args = new String[] {
                            "result=not supported"
                    };
                }
                invocation.setArgs(args);
            } 
            else if (action.equals("update")) {
                // Update, remove and get are answered as unsupported for every item type.
                args = new String[] {
                       "result=not supported"
                };
                invocation.setArgs(args);
            } 
            else if (action.equals("remove")) {
                args = new String[] {
                        "result=not supported"
                };
                invocation.setArgs(args);
            } 
            else if (action.equals("get")) {
                args = new String[] {
                        "result=not supported"
                };
                invocation.setArgs(args);
            } 
            else if (action.equals("list")) {
                // A missing or unparsable bound stays -1. If both are absent, the request covers
                // the whole list, 0 to Integer.MAX_VALUE. If only one is absent, its -1 is
                // rejected by the check below.
                int start = -1;
                try {
                    start = Integer.parseInt(ArgUtil.getArgValue(args, "list:start-entry="));
                }
                catch (Exception ex) {
                }
                int stop = -1;
                try {
                    stop = Integer.parseInt(ArgUtil.getArgValue(args, "list:end-entry="));
                }
                catch (Exception ex) {
                }
                
                if (start == -1 && stop == -1)
                {
                    start = 0;
                    stop = Integer.MAX_VALUE;
                }
                
                // stop must be greater than start and neither may be negative, so start 5 with
                // stop 5 is rejected, as is start 5 with stop 3.
                if (start < 0 || stop < 0 || stop <= start)
                {
                    args = new String[] {
                            "result=invalid request"
                    };
                    invocation.setArgs(args);
                }
                else
                {
                    if (args[0].equals("item:type=album")) {
                        CategoryResult categoryResult = new CategoryResult();
                        if(this.client == null)
                        {
                            this.client = new SinaAlbumClient("");
                        }
                        
                        // force-refresh is detected only as a substring of the fourth argument;
                        // other positions are not searched.
                        boolean bForceRefresh = false;
                        if(args != null && args.length > 3){
                            if(args[3].indexOf("force-refresh=true") > -1){
                                bForceRefresh = true;
                            }
                        }
                        int status;
                        // pageLimit is set afresh for each request, so the value from an earlier
                        // listing never carries over.
                        if( MIDletTmpl.supportSegment) 
                        {
                            MIDletTmpl.pageLimit = MIDletTmpl.segmentMaxNum;
                        }
                        else
                        {
                            MIDletTmpl.pageLimit = MIDletTmpl.albumMaxNum;
                        }
                        
                        // The third argument is the page size: capped, it is pageLimit; otherwise,
                        // it is stop - start. With pageLimit 20, start 10 and stop 100 pass 20,
                        // while start 10 and stop 25 pass 15. With pageLimit Integer.MAX_VALUE the
                        // capped branch never runs, because stop - start cannot exceed it.
                        if(stop - start > MIDletTmpl.pageLimit) {                       
                            status = this.client.getCategories(bForceRefresh, start, MIDletTmpl.pageLimit, categoryResult);
                        }
                        else
                        {
                            status = this.client.getCategories(bForceRefresh, start, stop - start, categoryResult);
                        }
                        // The reply gives the service total and the range actually returned: start
                        // 10 with 15 albums returned gives end-entry 25.
                        if(1 == status){
                            
                            args = new String[]{
                                    "result=ok",
                                    "list:entry-count=" + categoryResult.getTotal(),
                                    "list:start-entry=" + start,
                                    "list:end-entry=" + (start + categoryResult.getReturnedCount())
                                    };
                           
                            String[] param = null; 
                            
                            // Each album becomes one part of a multipart reply carrying its own
                            // item arguments, in the order returned by getIds.
                            MultipartInvocation multipartInvocation = MultipartInvocationFactory.getInstance(invocation);
                            
                            try{
                                String ids[] = categoryResult.getIds();
                                if(ids != null){
                                    for(int i=0; i<ids.length; i++){
                                        Logger.log("album[" + i + "]=" + ids[i]);
                                        param = null;
                                        InvocationPart invocationPart = multipartInvocation.addInvocationPart();
                                        PhotoCategory photoCategory= categoryResult.getCategory(ids[i]);
                                        
                                        param = new String[]{
                                                "item:type=album",
                                                "album:id=" + ids[i],
                                                "album:timestamp=" + photoCategory.getCreateTime(),
                                                "album:title=" + photoCategory.getName(),
                                                "album:description=" + photoCategory.getMemo(),
                                                "album:access=" + photoCategory.getVisible(),
                                                null
                                        };
                                        // Proxy mode passes the cover URL as given. Otherwise the
                                        // URL is encoded and followed by a JPEG type and a 72 by
                                        // 72 size hint.
                                        if (useProxyUrls)
                                        {
                                            param[6] = "resource:cover-image=" + photoCategory.getCover();
                                        }
                                        else
                                        {
                                            param[6] = "resource:cover-image=" + HttpClient.urlEncode(photoCategory.getCover()) + "&type=image/jpeg&width=72&height=72";
                                        }
                                        
                                        invocationPart.setArgs(param);
                                       
                                    }
                                }
                                else
                                {
                                    // A successful status that comes with no ids is reported as a
                                    // service error.
                                    args = new String[] {
                                            "result=service error"
                                    };
                                }
                            }catch(Exception ex){
                                // Reached when building a part throws, for example when
                                // getCategory returns null for a listed id. The reply then keeps
                                // result=ok and the total but reports an empty range from 0 to 0.
                                args = new String[] {
                                        "result=ok",
                                        "list:entry-count=" + categoryResult.getTotal(),
                                        "list:start-entry=0",
                                        "list:end-entry=0",
                                 };
                               }
                            
                        }else if(-1 == status){
                            // Failure replies match the add action: always "service error", with
                            // detailed-result when the client has a message.
                            if(this.client.errorMessage == null)
	                    	{
	                    		args = new String[] {
	                                    "result=service error"
	                            };
	                    	}
	                    	else
	                    	{
	                    		args = new String[] {
	                                    "result=service error",
	                                    "detailed-result=" + this.client.errorMessage
	                            };
	                    	}
                            
                        }
                        else
                        {
                            if(this.client.errorMessage == null)
	                    	{
	                    		args = new String[] {
	                                    "result=service error"
	                            };
	                    	}
	                    	else
	                    	{
	                    		args = new String[] {
	                                    "result=service error",
	                                    "detailed-result=" + this.client.errorMessage
	                            };
	                    	}
                        }
                        
                        
                    }
                    else if (args[0].equals("item:type=content")) {
                        // The album to list comes from album:id=, and the page of photos is filled
                        // into a fresh PhotoCategory.
                        String albumId = ArgUtil.getArgValue(args, "album:id=");
                        PhotoCategory photos = new PhotoCategory();
                        if(this.client == null)
                        {
                            this.client = new SinaAlbumClient("");
                        }
                        boolean bForceRefresh = false;
                        if(args != null && args.length > 3){
                            if(args[3].indexOf("force-refresh=true") > -1){
                                bForceRefresh = true;
                            }
                        }
                
                        int status;
                        
                        // In segment mode photos are capped by segmentMaxNum; otherwise by
                        // photoMaxNum.
                        if(MIDletTmpl.supportSegment)
                        {
                            MIDletTmpl.pageLimit = MIDletTmpl.segmentMaxNum;
                        }
                        else
                        {
                            MIDletTmpl.pageLimit = MIDletTmpl.photoMaxNum;
                        }
                        
                        // Same split as the album listing: start 10, stop 100 and a limit of 20
                        // pass 20, while start 10, stop 25 pass 15.
                        if(stop - start > MIDletTmpl.pageLimit) {  
                          
                            status = this.client.getCategoryPhotos(bForceRefresh, start, MIDletTmpl.pageLimit, albumId, photos);
                        }
                        else
                        {
                            status = this.client.getCategoryPhotos(bForceRefresh, start, stop - start, albumId, photos);
                        }
                        // The entry count here is the album's photo count rather than a category
                        // total. end-entry again equals start plus the number of photos returned.
                        if(1 == status){
                            
                            args = new String[]{
                                    "result=ok",
                                    "list:entry-count=" + photos.getCount(),
                                    "list:start-entry=" + start,
                                    "list:end-entry=" + (start + photos.getReturnedCount())
                                    };
                            String[] param = null; 
                            
                            MultipartInvocation multipartInvocation = MultipartInvocationFactory.getInstance(invocation);
                            
                            try{
                                String ids[] = photos.getPhotoKeys();
                                if(ids != null){
                                    for(int i=0; i<ids.length; i++){
                                        param = null;
                                        InvocationPart invocationPart = multipartInvocation.addInvocationPart();
                                        // Each photo part has eight arguments. The last two, the
                                        // sized view and the thumbnail, depend on proxy mode.
                                        Photo photo = photos.getPhoto(ids[i]);
                                        param = new String[]{
                                                "item:type=content",    
                                                "content:id=" + ids[i],
                                                "content:timestamp=" + photo.getCreateTime(),
                                                "content:description=" + photo.getMemo(),
                                                "content:title=" + photo.getTitle(),
                                                "content:medium=image",
                                                null,
                                                null
                                        };
                                        if (useProxyUrls)
                                        {
                                            param[6] = "resource:content=" + photo.getSizedView();
                                        }
                                        else
                                        {
                                            // Outside proxy mode, the view is advertised as a 320
                                            // by 240 JPEG and the thumbnail as 72 by 54.
                                            param[6] = "resource:content=" + HttpClient.urlEncode(photo.getSizedView()) + "&type=image/jpeg&width=320&height=240";
                                        }
                                        
                                        if (useProxyUrls)
                                        {
                                            param[7] = "resource:thumbnail=" + photo.getThumbnail();
                                        }
                                        else
                                        {
                                            param[7] = "resource:thumbnail=" + HttpClient.urlEncode(photo.getThumbnail()) + "&type=image/jpeg&width=72&height=54";
                                        }
                                        
                                        invocationPart.setArgs(param);
                                        
                                    }
                                }
                                else
                                {
                                    // As with albums, a successful status with no photo keys
                                    // becomes a service error.
                                    args = new String[] {
                                            "result=service error"
                                    };
                                }
                            }catch(Exception ex){
                                // As with albums, a failure while building parts replaces the
                                // reply with an empty 0..0 range.
                                args = new String[] {
                                        "result=ok",
                                        "list:entry-count=" + photos.getCount(),
                                        "list:start-entry=0",
                                        "list:end-entry=0",
                                 };
                               }
                            
                            
                        }else if(-1 == status){
                            if(this.client.errorMessage == null)
	                    	{
	                    		args = new String[] {
	                                    "result=service error"
	                            };
	                    	}
	                    	else
	                    	{
	                    		args = new String[] {
	                                    "result=service error",
	                                    "detailed-result=" + this.client.errorMessage
	                            };
	                    	}
                            
                        }
                        else
                        {
                            if(this.client.errorMessage == null)
	                    	{
	                    		args = new String[] {
	                                    "result=service error"
	                            };
	                    	}
	                    	else
	                    	{
	                    		args = new String[] {
	                                    "result=service error",
	                                    "detailed-result=" + this.client.errorMessage
	                            };
	                    	}
                        }
                    
                    
                    }else if (args[0].equals("item:type=comment")) {
                        args = new String[] {
                            "result=not supported"
                        };
                    }
                    // Every list outcome is written here, including an unmatched item type, whose
                    // arguments are sent back unchanged.
                    invocation.setArgs(args);
                }
            }
            else if(action.equals("cancel")){
                // Cancel is acknowledged without stopping anything here.
                args = new String[]{
                        "result=ok"
                };
                invocation.setArgs(args);
            }
            }
            finally {
            // Invocation.OK is used even for error replies, whose outcome travels in the
            // "result=" argument instead.
            if (invocation.getResponseRequired()) {
                this.server.finish(invocation, Invocation.OK);
            }
    
            if (this.transferManager!=null)
            {
                this.transferManager.setPaused(false);
            }
            }
            // Reached only when no exception escaped. Otherwise the exception passes through the
            // finally block to the catch in run, which ignores it.
            return 1;
        } 
        else 
        {
            return 0;
        }
    }
 
    /**
     * Called by the content handler server when requests arrive. It forwards to handleRequests and
     * logs any failure rather than propagating it.
     */
    public void invocationRequestNotify(ContentHandlerServer server) 
    {
        try 
        {
            handleRequests();                
        } 
        catch (Exception ex) 
        {
            Logger.log("Handle invocation error: " + ex.toString());
        }
    }
    
    /**
     * Page size for the current list request, set just before each getCategories or
     * getCategoryPhotos call. Only processNextInvocation, on the worker thread, writes it.
     */
    private static int pageLimit = 20;
}
