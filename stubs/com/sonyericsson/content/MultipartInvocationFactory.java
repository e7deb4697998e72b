/*
 * Stand-in for the phone's multipart-invocation extension: gives each invocation one
 * MultipartInvocation, the same for the handler that adds parts and the caller that reads them.
 */
package com.sonyericsson.content;

import java.util.Hashtable;

import javax.microedition.content.Invocation;

public class MultipartInvocationFactory {

    private static Hashtable instances = new Hashtable();

    public static MultipartInvocation getInstance(Invocation invocation) {
        synchronized (instances) {
            MultipartInvocation multipart = (MultipartInvocation) instances.get(invocation);
            if (multipart == null) {
                multipart = new MultipartInvocation();
                instances.put(invocation, multipart);
            }
            return multipart;
        }
    }
}
