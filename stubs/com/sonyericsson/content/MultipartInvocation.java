/*
 * Stand-in for the phone's multipart-invocation extension: the parts that a handler adds to an
 * invocation, which the caller reads back with its answer.
 */
package com.sonyericsson.content;

import java.util.Vector;

public class MultipartInvocation {

    private Vector parts = new Vector();

    public InvocationPart addInvocationPart() {
        InvocationPart part = new InvocationPart();
        parts.addElement(part);
        return part;
    }

    public InvocationPart[] getInvocationParts() {
        InvocationPart[] result = new InvocationPart[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
