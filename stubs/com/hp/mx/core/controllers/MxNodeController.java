// Stand-in for the management server's API: the devices the CMS knows.
package com.hp.mx.core.controllers;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class MxNodeController
{
    private static final MxNodeController defaultController = new MxNodeController();
    private final Map<Integer, MxNode> nodes = new LinkedHashMap<Integer, MxNode>();

    public static MxNodeController getDefaultControllerNoEx()
    {
        return defaultController;
    }

    public synchronized void addNode(MxNode node)
    {
        nodes.put(node.getDeviceKey(), node);
    }

    public synchronized Collection<MxNode> getNodes()
    {
        return nodes.values();
    }

    public synchronized MxNode getNodeByKey(int deviceKey) throws MxUndefinedNodeException
    {
        MxNode node = nodes.get(deviceKey);
        if (node == null) {
            throw new MxUndefinedNodeException("No device with key " + deviceKey);
        }
        return node;
    }

    public MxNode getReadOnlyNodeObject(int deviceKey) throws MxUndefinedNodeException
    {
        return getNodeByKey(deviceKey);
    }
}
