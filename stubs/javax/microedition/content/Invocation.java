/*
 * Stand-in for the phone's JSR-211 Invocation: a request sent to a content handler and, once
 * finished, its answer. Only the members that MIDletTmpl and the album application's part call.
 */
package javax.microedition.content;

public class Invocation {

    public static final int OK = 5;

    private String url;
    private String type;
    private String id;
    private String action;
    private String[] args = new String[0];
    private byte[] data = new byte[0];
    private String invokingAppName;
    private boolean responseRequired = true;
    /**
     * The caller's registry, which gets the invocation back when the handler finishes it.
     */
    Registry invoker;

    public Invocation(String url, String type, String ID) {
        this.url = url;
        this.type = type;
        this.id = ID;
    }

    public String getID() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args == null ? new String[0] : args;
    }

    public byte[] getData() {
        return data;
    }

    public String getInvokingAppName() {
        return invokingAppName;
    }

    public boolean getResponseRequired() {
        return responseRequired;
    }
}
