// Stand-in for the management server's API: the devices' associations, kept in memory over the table device_associations.
package com.hp.mx.core.nodemanager;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.utilities.DebugSubsystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NodeAssociationsManager
{
    private static final DebugSubsystem debugOutput = new DebugSubsystem(NodeAssociationsManager.class);
    private static final NodeAssociationsManager defaultManager = new NodeAssociationsManager();
    private final Map<Integer, NodeAssociations> keptAssociations = new HashMap<Integer, NodeAssociations>();

    public static NodeAssociationsManager getDefaultManager()
    {
        return defaultManager;
    }

    /** The device's kept associations, made on first use. */
    public synchronized NodeAssociations getNodeAssociations(int deviceKey)
    {
        NodeAssociations assoc = keptAssociations.get(deviceKey);
        if (assoc == null) {
            assoc = new NodeAssociations(deviceKey);
            keptAssociations.put(deviceKey, assoc);
        }
        return assoc;
    }

    /** A new NodeAssociations for the device, kept from its first update(). */
    public NodeAssociations getNodeAssociations(int deviceKey, boolean createNew)
    {
        return new NodeAssociations(deviceKey);
    }

    /** Keeps assoc as its device's and writes each association it holds unless that row is there. */
    public synchronized void update(NodeAssociations assoc)
    {
        keptAssociations.put(assoc.getDeviceKey(), assoc);
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = DatabaseManager.getDefaultDatabase().getConnection("NodeAssociationsManager.update");
            statement = connection.prepareStatement("merge into device_associations values (?, ?, ?)");
            Iterator<NodeAssociations.Association> iter = assoc.getAssociations().iterator();
            while (iter.hasNext()) {
                NodeAssociations.Association association = iter.next();
                statement.setInt(1, association.deviceKey1);
                statement.setInt(2, association.deviceKey2);
                statement.setString(3, association.associationType);
                statement.executeUpdate();
            }
        } catch (SQLException ex) {
            debugOutput.exception(ex);
        } finally {
            releaseConnections(connection, statement, null);
        }
    }

    /** The key of the device that the CMS knows with this serial number, 0 when there is none. */
    public int getAssociatedDeviceKey(String serialNumber)
    {
        Iterator<MxNode> iter = MxNodeController.getDefaultControllerNoEx().getNodes().iterator();
        while (iter.hasNext()) {
            MxNode node = iter.next();
            if (serialNumber.equals(node.getSerialNumber())) {
                return node.getDeviceKey();
            }
        }
        return 0;
    }

    public synchronized void deleteBothEntriesForThisDeviceAndAssocType(int deviceKey, String associationType)
            throws NodeAssociationsPersistenceException
    {
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = DatabaseManager.getDefaultDatabase().getConnection("NodeAssociationsManager.delete");
            statement = connection.prepareStatement("delete from device_associations where (devicekey1 = ? or devicekey2 = ?) and associationtype = ?");
            statement.setInt(1, deviceKey);
            statement.setInt(2, deviceKey);
            statement.setString(3, associationType);
            statement.executeUpdate();
        } catch (SQLException ex) {
            throw new NodeAssociationsPersistenceException(ex);
        } finally {
            releaseConnections(connection, statement, null);
        }
        Iterator<NodeAssociations> iter = keptAssociations.values().iterator();
        while (iter.hasNext()) {
            iter.next().removeAssociations(deviceKey, associationType);
        }
    }

    /** The stand-in runs no topology refresh, so nothing else holds the association write lock. */
    public static boolean isWriteLockForAssociationsAvailable()
    {
        return true;
    }

    public static void releaseWriteLock()
    {
    }

    public void releaseConnections(Connection connection, Statement statement, ResultSet resultSet)
    {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException ex) {
            debugOutput.exception(ex);
        }
    }
}
