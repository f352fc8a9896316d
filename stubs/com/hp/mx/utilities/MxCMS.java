// Stand-in for the management server's API: plays the Windows CMS that the plug-in is written for.
package com.hp.mx.utilities;

public class MxCMS
{
    public static boolean isWindows()
    {
        return true;
    }
}
