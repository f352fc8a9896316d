// Stand-in for the management server's API: the CMS's own node, named after this machine.
package com.hp.mx.core.tools.discovery;

import com.hp.mx.core.nodemanager.MxNode;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DiscoverTheCMSLocalHost
{
    public static MxNode getTheXeDevice()
    {
        String hostName = "localhost";
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
        }
        return new MxNode(0, hostName, "Server", null, null, System.getProperty("os.name"));
    }
}
