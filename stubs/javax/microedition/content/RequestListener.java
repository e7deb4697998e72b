/*
 * Stand-in for the phone's JSR-211 RequestListener: told by the registry when requests arrive.
 */
package javax.microedition.content;

public interface RequestListener {

    void invocationRequestNotify(ContentHandlerServer handler);
}
