// Stand-in for the management server's API: a link shown in the device list.
package com.hp.mx.portal.applet.view.tableview;

public class UrlObject
{
    public String url;
    public int displayMode;
}
