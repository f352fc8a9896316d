// Stand-in for the management server's API: a device's associations and its place in the container tree.
package com.hp.mx.core.nodemanager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class NodeAssociations
{
    private final int deviceKey;
    private final List<Association> associations = new ArrayList<Association>();
    private boolean inContainer = false;
    private int parent = 0;
    private DefaultMutableTreeNode containerDeviceTree = null;

    public NodeAssociations(int deviceKey)
    {
        this.deviceKey = deviceKey;
    }

    public int getDeviceKey() { return deviceKey; }

    /** Records the association once; the flag is not kept. */
    public synchronized void setTheAssociation(int deviceKey1, int deviceKey2, String associationType, boolean flag)
    {
        Iterator<Association> iter = associations.iterator();
        while (iter.hasNext()) {
            Association assoc = iter.next();
            if (assoc.deviceKey1 == deviceKey1 && assoc.deviceKey2 == deviceKey2 && assoc.associationType.equals(associationType)) {
                return;
            }
        }
        associations.add(new Association(deviceKey1, deviceKey2, associationType));
    }

    public synchronized List<Association> getAssociations()
    {
        return new ArrayList<Association>(associations);
    }

    /** Removes the associations of that type with the device on either side. */
    synchronized void removeAssociations(int anyDeviceKey, String associationType)
    {
        Iterator<Association> iter = associations.iterator();
        while (iter.hasNext()) {
            Association assoc = iter.next();
            if ((assoc.deviceKey1 == anyDeviceKey || assoc.deviceKey2 == anyDeviceKey) && assoc.associationType.equals(associationType)) {
                iter.remove();
            }
        }
    }

    public boolean isInContainer() { return inContainer; }

    public void setInContainer(boolean inContainer) { this.inContainer = inContainer; }

    public int getParent() { return parent; }

    public void setParent(int parent) { this.parent = parent; }

    /** Gives the device its container tree, whose user object is its key, when it has none. */
    public void initializeTopologyTree()
    {
        if (containerDeviceTree == null) {
            containerDeviceTree = new DefaultMutableTreeNode(Integer.valueOf(deviceKey));
        }
    }

    public DefaultMutableTreeNode getContainerDeviceTree() { return containerDeviceTree; }

    public void setContainerDeviceTree(DefaultMutableTreeNode containerDeviceTree) { this.containerDeviceTree = containerDeviceTree; }

    public static class Association
    {
        public final int deviceKey1;
        public final int deviceKey2;
        public final String associationType;

        Association(int deviceKey1, int deviceKey2, String associationType)
        {
            this.deviceKey1 = deviceKey1;
            this.deviceKey2 = deviceKey2;
            this.associationType = associationType;
        }
    }
}
