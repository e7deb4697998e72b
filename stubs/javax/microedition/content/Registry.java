/*
 * Stand-in for the phone's JSR-211 Registry. getServer gives the one server of a handler class;
 * a caller's registry sends invocations to the handler that their ID names and collects the
 * answers that the handler finishes.
 */
package javax.microedition.content;

import java.util.Hashtable;
import java.util.Vector;

public class Registry {

    private static Hashtable servers = new Hashtable();

    private Vector responses = new Vector();

    private Registry() {
    }

    public static Registry getRegistry(String classname) {
        return new Registry();
    }

    public static ContentHandlerServer getServer(String classname) {
        synchronized (servers) {
            ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
            if (server == null) {
                server = new ContentHandlerServer();
                servers.put(classname, server);
            }
            return server;
        }
    }

    public boolean invoke(Invocation invocation) {
        invocation.invoker = this;
        getServer(invocation.getID()).request(invocation);
        return false;
    }

    /**
     * Never blocks: the callers here ask with wait false only.
     */
    public Invocation getResponse(boolean wait) {
        synchronized (responses) {
            if (responses.isEmpty()) {
                return null;
            }
            Invocation invocation = (Invocation) responses.elementAt(0);
            responses.removeElementAt(0);
            return invocation;
        }
    }

    void respond(Invocation invocation) {
        synchronized (responses) {
            responses.addElement(invocation);
        }
    }
}
