/*
 * Stand-in for the phone's multipart-invocation extension: one part of an answer, with its args.
 */
package com.sonyericsson.content;

public class InvocationPart {

    private String[] args = new String[0];

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }
}
