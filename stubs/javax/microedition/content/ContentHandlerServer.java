/*
 * Stand-in for the phone's JSR-211 ContentHandlerServer: the handler's side of the registry. It
 * queues the requests sent to one handler class, tells its listener, and hands each finished
 * invocation back to the registry that sent it.
 */
package javax.microedition.content;

import java.util.Vector;

public class ContentHandlerServer {

    private Vector requests = new Vector();
    private RequestListener listener;

    ContentHandlerServer() {
    }

    void request(Invocation invocation) {
        RequestListener notified;
        synchronized (requests) {
            requests.addElement(invocation);
            notified = listener;
        }
        if (notified != null) {
            notified.invocationRequestNotify(this);
        }
    }

    /**
     * Never blocks: the callers here ask with wait false only.
     */
    public Invocation getRequest(boolean wait) {
        synchronized (requests) {
            if (requests.isEmpty()) {
                return null;
            }
            Invocation invocation = (Invocation) requests.elementAt(0);
            requests.removeElementAt(0);
            return invocation;
        }
    }

    public boolean finish(Invocation invocation, int status) {
        invocation.invoker.respond(invocation);
        return false;
    }

    public void setListener(RequestListener listener) {
        synchronized (requests) {
            this.listener = listener;
        }
    }
}
