// Stand-in for the management server's API: an identifier that the server runs on each device.
package com.hp.mx.core.tools.identification;

import com.hp.mx.core.nodemanager.MxNode;

public abstract class BaseIdentifier
{
    public abstract void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject);

    public abstract String getUniqueIdentifierFromSystem(MxNode deviceObject, DeviceIdentificationData stateObject);
}
