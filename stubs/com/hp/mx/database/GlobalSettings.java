// Stand-in for the management server's API: the CMS's global settings, read from JVM system properties.
package com.hp.mx.database;

public class GlobalSettings
{
    public static String getProperty(String name, String defaultValue)
    {
        return System.getProperty(name, defaultValue);
    }
}
