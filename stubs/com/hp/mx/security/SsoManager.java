// Stand-in for the management server's API: sign-in is not rebuilt, so a page's URL is given back as it is.
package com.hp.mx.security;

import com.hp.mx.core.nodemanager.MxNode;

public class SsoManager
{
    public static String createCmsPageSsoUrl(String url, MxNode cmsNode, int mode)
    {
        return url;
    }
}
