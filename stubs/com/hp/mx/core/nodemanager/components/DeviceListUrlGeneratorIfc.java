// Stand-in for the management server's API: a generator of the device list's status link.
package com.hp.mx.core.nodemanager.components;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.subjects.usermanager.MxUser;
import com.hp.mx.portal.applet.view.tableview.UrlObject;

public interface DeviceListUrlGeneratorIfc
{
    UrlObject getStatusUrl(MxNode device, MxUser user);
}
