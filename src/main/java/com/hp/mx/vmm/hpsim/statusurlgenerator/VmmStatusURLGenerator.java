package com.hp.mx.vmm.hpsim.statusurlgenerator;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.components.DeviceListUrlGeneratorIfc;
import com.hp.mx.core.subjects.usermanager.MxUser;
import com.hp.mx.core.tools.discovery.DiscoverTheCMSLocalHost;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.portal.applet.view.tableview.UrlObject;
import com.hp.mx.security.SsoManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class VmmStatusURLGenerator implements DeviceListUrlGeneratorIfc {

    // Need to use global settings to get vmm status url and vmm port url.
    public UrlObject getStatusUrl(MxNode device, MxUser user) {

        String VmmStatusUrlStr = GlobalSettings.getProperty("VmmStatusURL",
                "");

        // Only the value "default", in any case, turns the link off; an empty or missing setting
        // still builds a URL.
        if (VmmStatusUrlStr.equalsIgnoreCase("default")) {
            // No custom status url is configured
            return (null);
        }

        UrlObject uo = new UrlObject();        
        String VmmPort = GlobalSettings.getProperty("VmmPort", "");
        // The link always points at the CMS host, not the managed device; the device only fills
        // the query parameters.
        MxNode cmsNode = DiscoverTheCMSLocalHost.getTheXeDevice();       
        String cmsServerLinkName = cmsNode.getNameForLink();
		// vmm status url
        StringBuffer sb = new StringBuffer(250);
        sb.append("https://");
        sb.append(cmsServerLinkName);
        sb.append(":");
        sb.append(VmmPort);
        // The setting is appended right after the port with no separator, so it has to supply the
        // leading path.
        sb.append(VmmStatusUrlStr); // VmmStatusURL setting which comes back
        // end to be added with deviceKey
        // name and so forth to the url, each value URL encoded
        sb.append("?deviceKey=");
        sb.append(device.getDeviceKey());
        sb.append("&deviceName=");
        sb.append(URLEncoder.encode(String.valueOf(device.getNameForLink()), StandardCharsets.UTF_8));
        sb.append("&deviceSerialNumber=");
        sb.append(URLEncoder.encode(String.valueOf(device.getSerialNumber()), StandardCharsets.UTF_8));
        sb.append("&deviceSubType=");
        sb.append(URLEncoder.encode(String.valueOf(device.getDeviceSubType()), StandardCharsets.UTF_8));
        uo.url = SsoManager.createCmsPageSsoUrl(sb.toString(), cmsNode,
                2);        
        uo.displayMode = 2;        
        return uo;
    }

}
