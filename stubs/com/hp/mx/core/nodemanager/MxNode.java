// Stand-in for the management server's API: a managed device.
package com.hp.mx.core.nodemanager;

import java.util.ArrayList;
import java.util.List;

public class MxNode
{
    private final int deviceKey;
    private final String name;
    private final String deviceType;
    private final List<String> deviceSubTypes = new ArrayList<String>();
    private final String serialNumber;
    private final String workingAddress;
    private final String osName;

    public MxNode(int deviceKey, String name, String deviceType, String serialNumber, String workingAddress, String osName)
    {
        this.deviceKey = deviceKey;
        this.name = name;
        this.deviceType = deviceType;
        this.serialNumber = serialNumber;
        this.workingAddress = workingAddress;
        this.osName = osName;
    }

    public int getKey() { return deviceKey; }

    public int getDeviceKey() { return deviceKey; }

    public String getNameString() { return name; }

    public String getNameForLink() { return name; }

    public String getDeviceType() { return deviceType; }

    /** The node's own list of subtype texts; the server adds to it. */
    public List<String> getDeviceSubTypes() { return deviceSubTypes; }

    public String getDeviceSubType()
    {
        if (deviceSubTypes.isEmpty()) {
            return "";
        }
        return deviceSubTypes.get(0);
    }

    public String getSerialNumber() { return serialNumber; }

    public String getWorkingAddress() { return workingAddress; }

    public String getOSNameStr() { return osName; }
}
