package com.hp.mx.vmm.hpsim.identification.associations;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.MxUndefinedNodeException;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeAssociationsPersistenceException;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.associations.BaseNodeRelationshipHandler;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxCMS;
import com.hp.mx.vmm.hpsim.SIMIntegration;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class VMHostAssociationDataHandler extends BaseNodeRelationshipHandler
{
	private static final DebugSubsystem debugOutput = new DebugSubsystem(VMHostAssociationDataHandler.class);
	private String associationType = "";
	
	///////////////////////////////////////////////////////////////////////////
	//	Constructors
	///////////////////////////////////////////////////////////////////////////		
	public VMHostAssociationDataHandler(MxNode aNode)
	{
		super(aNode);
	}

	public void getAssociationData(MxNode node, DeviceIdentificationData idInfo)
	{
		debugOutput.fine("IN The VMHostASSOCIATIONDATAHANDLER.... for device {0} And product subtype {1}",
				new Object[]{node.getNameString(), node.getDeviceSubType()});
		if (node.getDeviceType().equals("Server") && node.getDeviceSubTypes().contains(NodeSubTypeMapper.VMHOST_SUBTYPE.toString()))
		{
			String VMMComponentExistStr = GlobalSettings.getProperty("VMMInstalled", "no");
			if (VMMComponentExistStr.equalsIgnoreCase("YES") && MxCMS.isWindows()) {
				debugOutput.fine("IN The VMHostASSOCIATIONDATAHANDLER.... - Getting the new associations");
				// Currently HP SIM supports only windows environment. The changes are not portable to linux
				// HP SIM Installation Directory path and Registry access is done only in Windows environment
				String workingAddress = node.getWorkingAddress();
		        if (workingAddress == null)
		        {
					if (debugOutput.check(15))
					{
		        		debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Working Address is null for device : " + node.getNameString());
					}
		            // Returns before the SIM call and the finally block, so nothing is updated for
		            // this host.
		            return;
		        }

				// Called into SIM Integration
				SIMIntegration		vmmSimIdentifier = null;
				int vmGuestDeviceKey = 0;
				MxNode guestDevice = null;
				try
				{
					vmmSimIdentifier = new SIMIntegration();
					if (debugOutput.check(15))
					{
						debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Started a new instance of SIM Integration");
					}
					
					// Wait until the association lock becomes available.  This will let us
					// know that we are able to hold it before we call into VMM.  Ordinarily,
					// we'd want to grab the lock before calling in (like we do below) to be
					// safe; however, we cannot afford to have the lock locked while we call
					// into this VMM API as it can take a long time to finish; but, we do not
					// want to call in while the lock is not available (as toplogy refresh
					// may be going on) because we might have outdated information by the time
					// we acquire the lock.
					while(true)
					{
						// Only checks that the association write lock is free; it does not take
						// it, so the long VMM call below runs unlocked but starts with current
						// topology. There is no timeout: the loop ends only when the lock is free,
						// or when an interrupt during sleep() drops into the catch below.
						if (myNodeRelationshipManager.isWriteLockForAssociationsAvailable())
					       	break;
						
						// Yes, we can "go around in a circle" waiting like this
						// until the lock becomes available; however, we won't
						// waste resources if we wait with a sleep() during our
						// spin loop.
						Thread.sleep(100);
					}
			       	
			       	List vmmGuestList = vmmSimIdentifier.getGuestSNsForHost(node.getDeviceKey(), node.getSerialNumber(), node.getNameString(), node.getWorkingAddress(), node.getOSNameStr());
			       	if (debugOutput.check(15))
					{
			       		debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Called into VM getGuestSNsForHost ");
					}

			       	if (null != vmmGuestList)
					{
			       		if (debugOutput.check(15))
						{
			       			debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : vmmGuestList is not null so let us iterate ");
						}
			       		Iterator iter = vmmGuestList.iterator();
						while(iter.hasNext())
						{	
							String guestSerialNumber = (String) iter.next();
							if (debugOutput.check(15))
							{
								debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Guest Serial Number :  " + guestSerialNumber);
							}

							vmGuestDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(guestSerialNumber);
							// A key of 0 means the serial number matched no known device; that
							// guest is skipped.
							if(vmGuestDeviceKey != 0)
							{
								// we want to reverse the host and guest since we are doing it from the perspective of the host
								myNodeRelationships.setTheAssociation(vmGuestDeviceKey, node.getDeviceKey(), "VMGuestToVMHost", false);
								setTreeAssociation(node, myNodeRelationshipManager,myNodeRelationships,vmGuestDeviceKey,true);
								if (debugOutput.check(15))
								{
									debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : Should have created the association between" + vmGuestDeviceKey + " and " + node.getDeviceKey());
								}
								try {
									// If the guest node cannot be loaded, VMM gets no guest data,
									// but the association and tree link made above stay in place.
									guestDevice = MxNodeController.getDefaultControllerNoEx().getNodeByKey(vmGuestDeviceKey);
									vmmSimIdentifier.setGuestData(vmGuestDeviceKey,guestSerialNumber,guestDevice.getNameString(),guestDevice.getWorkingAddress(),guestDevice.getOSNameStr());
									if (debugOutput.check(15))
									{
										debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : setting Guest Data in VMM");
									}
								} catch (MxUndefinedNodeException ex) {
								}
							}
							else
							{
								if (debugOutput.check(15))
								{
									debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : The guest device was not found in HPSIM dB");
								}
							}
						}
					}
					else
					{
						if (debugOutput.check(15))
						{
							debugOutput.fine("VMHostASSOCIATIONDATAHANDLER : VM getGuestSNsForHost returned null");
						}							
					}
				}
				catch(RemoteException ex)
				{
					debugOutput.exception(ex);
				}
				catch(InterruptedException ie)
				{
					debugOutput.exception(ie);
					Thread.currentThread().interrupt();
				}
				catch(Exception e)
				{
					debugOutput.exception(e);
				}
				finally
				{
					myNodeRelationshipManager.update(myNodeRelationships);

					// Release the association write lock
					myNodeRelationshipManager.releaseWriteLock();
				}
			}	// VMM Present
			else {
				debugOutput.fine("VMHostASSOCIATIONDATAHANDLER, VMM Integration not enabled");
				// Without VMM installed on Windows, any stored VMGuestToVMHost entries for this
				// host are removed.
				cleanUpAssociationData(node);				
			}
		}
		else
		{
			// A device that is not a Server with the VMHOST subtype loses any stored
			// VMGuestToVMHost entries.
			debugOutput.fine("IN The VMHostASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
			// HPSIM Toplogy Cleanup
			cleanUpAssociationData(node);
		}
	} // End getAssociationData()
	
	/**
	 * bFromHost true means anyNodeAssoc is the host and anyDeviceKey the guest; false swaps them.
	 * Only the guest side gets its container parent set. Both sides are written back to the
	 * manager.
	 */
	public static void setTreeAssociation(MxNode node, NodeAssociationsManager nodeAssocMgr, NodeAssociations anyNodeAssoc, int anyDeviceKey, boolean bFromHost)
	{
		NodeAssociations hostNodeAssoc = null;
		NodeAssociations guestNodeAssoc = null;
		
		if (bFromHost)
		{
			// anyNodeAssoc = HOST Association (already fully resolved and ready to go)
			// anyDeviceKey = GUEST DeviceKey
			hostNodeAssoc = anyNodeAssoc;
			guestNodeAssoc = nodeAssocMgr.getNodeAssociations(anyDeviceKey);
			guestNodeAssoc.setInContainer(true);
			guestNodeAssoc.setParent(anyNodeAssoc.getDeviceKey());
			guestNodeAssoc.initializeTopologyTree();
		}
		else
		{
			// anyNodeAssoc = GUEST Association (already fully resolved and ready to go)
			// anyDeviceKey = HOST DeviceKey
			guestNodeAssoc = anyNodeAssoc;
			hostNodeAssoc = nodeAssocMgr.getNodeAssociations(anyDeviceKey);
			hostNodeAssoc.initializeTopologyTree();
		}

		addGuestToHostTree(node, hostNodeAssoc, guestNodeAssoc);
		nodeAssocMgr.update(hostNodeAssoc);
		nodeAssocMgr.update(guestNodeAssoc);
	}
	
	/**
	 * Duplicates are found by toString() among direct children only, so two guests with the same
	 * display string count as one. Returns false if either tree is null.
	 */
	private static boolean doesGuestTreeNodeExist(DefaultMutableTreeNode guestTreeNode, DefaultMutableTreeNode hostTreeNode)
	{
		if (null != guestTreeNode && null != hostTreeNode)
		{
			int nGuestTreeCount = hostTreeNode.getChildCount();
			for (int i = 0; i < nGuestTreeCount; i++)
			{
				DefaultMutableTreeNode aGuestTreeNode = (DefaultMutableTreeNode)hostTreeNode.getChildAt(i);
				if (null != aGuestTreeNode && aGuestTreeNode.toString().equals(guestTreeNode.toString()))
				{
					return true;
				}
			}
		}
		else
		{
			return false;
		}
		return false;
	}
	
	/**
	 * Does nothing if either side has no container tree, so the host keeps no guest link in that
	 * case.
	 */
	private static void addGuestToHostTree(MxNode guestNode, NodeAssociations hostNodeAssoc, NodeAssociations guestNodeAssoc)
	{
		DefaultMutableTreeNode hostTreeNode = hostNodeAssoc.getContainerDeviceTree();
		DefaultMutableTreeNode guestTreeNode = guestNodeAssoc.getContainerDeviceTree();
		
		// Add the guest tree under the host tree unless a child with the same name is already there
		if (null != guestTreeNode && null != hostTreeNode)
		{
			if (!doesGuestTreeNodeExist(guestTreeNode, hostTreeNode))
			{
				hostTreeNode.add(guestTreeNode);
				hostNodeAssoc.setContainerDeviceTree(hostTreeNode);
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	public static NodeAssociations loadAssociationDataFromDbEx(MxNode node, NodeAssociationsManager nodeAssocMgr,
			NodeAssociations anyNodeAssoc)
	{
		Statement sqlStatement = null;
		Connection sqlConnection = null;
		ResultSet sqlResultSet = null;
		
		if (null == anyNodeAssoc)
		{
			return null;
		}
		
		int nodeDBKey = node.getDeviceKey();
		try
		{
			if (debugOutput.check(15))
			{
				debugOutput.fine("VMHostAssociationHandler::loadAssociationDataFromDb() - node = " + nodeDBKey);
			}

			sqlConnection = DatabaseManager.getDefaultDatabase().getConnection("VMHostAssociationDataHandler.loadAssociationDataFromDb");
			sqlStatement = sqlConnection.createStatement();
			sqlResultSet = sqlStatement.executeQuery("select * from device_associations where devicekey1="+nodeDBKey+" or devicekey2="+nodeDBKey);

			int deviceKey1 = -1;
			int deviceKey2 = -1;
			String strAssociationType = null;
			
			while (sqlResultSet.next())
			{								
				// Columns are read by position: 1 is the guest key, 2 the host key, 3 the
				// association type.
				deviceKey1 = sqlResultSet.getInt(1);
				deviceKey2 = sqlResultSet.getInt(2);
				strAssociationType = sqlResultSet.getString(3);
				
				strAssociationType = strAssociationType.trim();
				if (strAssociationType.equalsIgnoreCase("VMGuestToVMHost"))
				{
					MxNode nodeFromDeviceKey1 = null;
					// Get the node informaion for the deviceKey
					if(deviceKey1 == nodeDBKey)
					{
						nodeFromDeviceKey1 = node;
					}
					else
					{
						try	{
							nodeFromDeviceKey1 = MxNodeController.getDefaultControllerNoEx().getReadOnlyNodeObject(deviceKey1);
						} catch(MxUndefinedNodeException ex) {
							nodeFromDeviceKey1 = null;
						}
					}
					// Make sure that the associated node is a Server node
					if(nodeFromDeviceKey1 != null && nodeFromDeviceKey1.getDeviceType().equals("Server"))
					{
						// This device is the guest: parent it under deviceKey2 and add it to the
						// host's tree. In the other case this device is the host, and only its own
						// tree is reset.
						if (nodeDBKey == deviceKey1)
						{
							// The node is the guest in this relationship (deviceKey1) and deviceKey2 is its host
							NodeAssociations hostNodeAssoc = nodeAssocMgr.getNodeAssociations(deviceKey2);
							anyNodeAssoc.setInContainer(true);
							anyNodeAssoc.setParent(deviceKey2);
							anyNodeAssoc.initializeTopologyTree();
							hostNodeAssoc.setTheAssociation(deviceKey1,deviceKey2,"VMGuestToVMHost",false);
							addGuestToHostTree(node, hostNodeAssoc, anyNodeAssoc);
							nodeAssocMgr.update(hostNodeAssoc);
							nodeAssocMgr.update(anyNodeAssoc);
						}
						else
						{
							anyNodeAssoc.initializeTopologyTree();
							nodeAssocMgr.update(anyNodeAssoc);
						}
					}
				}
			}
			
			// Cleanup
			sqlResultSet.close();
			sqlStatement.close();
			
			sqlResultSet = null;
			sqlStatement = null;
		}
		catch (SQLException sqlException)
		{
			// A SQL failure is logged only at debug level 15, and the associations read so far are
			// still returned.
			if (debugOutput.check(15))
			{
				debugOutput.fine("VMHostAssociationHandler::loadAssociationDataFromDb() - SQL Exception, node = " + nodeDBKey
							+ ":\n\t" + sqlException);
			}
		}
		finally
		{
			// Call this to release the connection to the pool, otherwise we can cause a memory leak(!)
			nodeAssocMgr.releaseConnections(sqlConnection, sqlStatement, sqlResultSet);
		}

		return anyNodeAssoc;
	}

	///////////////////////////////////////////////////////////////////////////
	public NodeAssociations loadAssociationDataFromDb(MxNode node)
	{
		int nodeDBKey = node.getDeviceKey();
		NodeAssociations aNewHostNodeAssoc = myNodeRelationshipManager.getNodeAssociations(nodeDBKey, true);
		aNewHostNodeAssoc = loadAssociationDataFromDbEx(node, myNodeRelationshipManager, aNewHostNodeAssoc);
		return aNewHostNodeAssoc;
	}
	//////////////////////////////////////////////////////////////////////
	public void setAssociationType(String associationType)
	{
		this.associationType = associationType;
	}

	/**
		Gets the string to be displayed in the Association List Dialog
		when showing all other nodes that are related to a node that we
		are dealing with; this allows name-mapping of some of the special
		association type values we support in HPSIM or for a deployed
		integration...
	 */
	public String getUIStringToDisplayInList(String associationType, String language)
	{
		return "";
	}
	
	public boolean shouldBeInList(String associationType)
	{
		return true;
	}

	/**
	 * node1 is the guest and node2 its container. Only the guest entry is written to the manager;
	 * persisting myAssoc is left to the caller.
	 */
	public NodeAssociations buildContainerTree(NodeAssociations myAssoc, MxNode node1, MxNode node2)
	{
		NodeAssociations guestNodeAssoc = myNodeRelationshipManager.getNodeAssociations(node1.getDeviceKey());
		guestNodeAssoc.setInContainer(true);
		guestNodeAssoc.setParent(node2.getDeviceKey());
		guestNodeAssoc.initializeTopologyTree();
		myAssoc.getContainerDeviceTree().add(guestNodeAssoc.getContainerDeviceTree());
		myNodeRelationshipManager.update(guestNodeAssoc);
		return myAssoc;
	}

	public void cleanUpAssociationData(MxNode node) 
	{
		try {
			// Replaces the handler's manager with the default manager before deleting entries in
			// both directions.
			myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();
			myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(node.getDeviceKey(),"VMGuestToVMHost");
		}
		catch (NodeAssociationsPersistenceException nape)
		{
			debugOutput.exception(nape);
		}
	}

}
