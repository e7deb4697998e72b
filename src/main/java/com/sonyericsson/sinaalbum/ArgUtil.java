package com.sonyericsson.sinaalbum;

/**
 * Reads invocation arguments of the form "name=value", and the phone's model.
 */
public final class ArgUtil
{
    /**
     * Returns the rest of the first argument that starts with the prefix, or null when none does.
     */
    public static String getArgValue(String[] args, String prefix)
    {
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].startsWith(prefix))
            {
                return args[i].substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * The phone's model: the microedition.platform property up to its first '/'.
     */
    public static String getClientType()
    {
        String platform = System.getProperty("microedition.platform");
        int slash = platform.indexOf('/');
        return slash < 0 ? platform : platform.substring(0, slash);
    }
}
