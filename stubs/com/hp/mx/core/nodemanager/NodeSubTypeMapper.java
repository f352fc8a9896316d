// Stand-in for the management server's API: the device subtypes that the plug-in uses.
package com.hp.mx.core.nodemanager;

public enum NodeSubTypeMapper
{
    VMHOST_SUBTYPE("VM Host"),
    VMGUEST_SUBTYPE("VM Guest");

    private final String subTypeText;

    NodeSubTypeMapper(String subTypeText)
    {
        this.subTypeText = subTypeText;
    }

    public String toString()
    {
        return subTypeText;
    }
}
