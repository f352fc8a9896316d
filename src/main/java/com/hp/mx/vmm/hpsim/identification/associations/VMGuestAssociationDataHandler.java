/*
 * Builds or removes the "VMGuestToVMHost" link for a node identified as a VM guest server.
 * getAssociationData checks the node's type and subtype and the "VMMInstalled" setting on Windows,
 * then asks SIMIntegration for the host's serial number. It maps that serial to a device key
 * through the inherited myNodeRelationshipManager and records the link in the inherited
 * myNodeRelationships and in the container tree via VMHostAssociationDataHandler. Writes happen
 * only after the associations write lock reports available, and a finally block persists the
 * relationships and releases the lock. When a precondition fails, cleanUpAssociationData deletes
 * the guest's existing link instead.
 */
package com.hp.mx.vmm.hpsim.identification.associations;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeAssociationsPersistenceException;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.associations.BaseNodeRelationshipHandler;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxCMS;
import com.hp.mx.vmm.hpsim.SIMIntegration;

/**
 * This class is able to identify VM Guest Associations - Handler class for handling and creating Virtual Guest associations.
 *
 *
 * Here we set the association Key and paramaterize the NEW associations.
 * Next, we go find the necessary info from the system and create the associations.
 *
 */
public class VMGuestAssociationDataHandler extends BaseNodeRelationshipHandler
{
    /**
     * Shared by all instances; the longer messages below are built only when check(15) passes, so
     * their string concatenation is skipped otherwise.
     */
    private static final DebugSubsystem debugOutput = new DebugSubsystem(VMGuestAssociationDataHandler.class);
    /**
     * Starts empty and changes only through setAssociationType.
     */
    private String associationType = "";

    /**
     * The node goes to BaseNodeRelationshipHandler, which supplies the inherited manager and
     * relationships fields used below.
     */
    public VMGuestAssociationDataHandler(MxNode deviceObject){
        super(deviceObject);

    }


    /**
     * There are three outcomes. A link is created when the host serial is found and maps to a
     * nonzero key. Nothing is written for an unknown host serial, a null working address or an
     * exception. Associations are cleaned up when the node is not a VM guest server, the
     * integration is disabled, or the host serial is empty.
     */
    public void getAssociationData(MxNode deviceObject, DeviceIdentificationData stateObject)   {

        debugOutput.fine("IN The VMGuestASSOCIATIONDATAHANDLER.... for device {0} And product subtype {1}",
                new Object[]{deviceObject.getNameString(), deviceObject.getDeviceSubTypes()});

        // Zero is the "no host device" result of getAssociatedDeviceKey, tested below.
        int vmHostDeviceKey = 0;


                if ((deviceObject.getDeviceType().equals("Server")) &&
                        (deviceObject.getDeviceSubTypes().contains(NodeSubTypeMapper.VMGUEST_SUBTYPE.toString())))
                {
                    // The property defaults to "no", so a missing setting counts as disabled;
                    // "yes" in any letter case enables it, but only on Windows.
                    String VMMComponentExistStr = GlobalSettings.getProperty("VMMInstalled", "no");
                    if ((VMMComponentExistStr.equalsIgnoreCase("YES")) && (MxCMS.isWindows())) {
                        debugOutput.fine("IN The VMGuestASSOCIATIONDATAHANDLER.... - Getting the new associations");
                        // prepare association data here

                        String workingAddress = deviceObject.getWorkingAddress();
                        // Returns before the try block, so neither the update nor the lock release
                        // in finally runs on this path, and existing associations stay as they
                        // are.
                        if(workingAddress == null) {
                            if(debugOutput.check(15)){
                                debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Working Address is null for device : " + deviceObject.getNameString());
                            }
                            return;
                        }

                        // Only attempt to create the relationship between the VM Host and VM Guest(s) when the VM Host Device has been found/identified.

                        SIMIntegration vmmSimIdentifier = null;
                        try {
                            vmmSimIdentifier = new SIMIntegration();
                            if(debugOutput.check(15)){
                                debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Started a new instance of SIM Integration");
                            }
                            // Polls every 100 ms until the write lock is available, with no retry
                            // limit; the loop ends only through a break, a return or an exception,
                            // including an interrupt during the sleep.
                            while(true){
                                if (NodeAssociationsManager.isWriteLockForAssociationsAvailable()){

                                    // Passes the guest's key, serial number, name, working address
                                    // and OS name so the host can be resolved; the result is the
                                    // host's serial number.
                                    String vmmHostSerialNumber = vmmSimIdentifier.getHostSNForGuest(deviceObject.getDeviceKey(), deviceObject.getSerialNumber(), deviceObject.getNameString(),
                                         deviceObject.getWorkingAddress(), deviceObject.getOSNameStr());
                                    if(debugOutput.check(15)){
                                        debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Called into getHostSNForGuest");
                                    }
                                    // A null or zero-length serial both mean the guest has no
                                    // known host, so any old link is deleted; the return still
                                    // runs finally, which updates and releases the lock.
                                    if(null == vmmHostSerialNumber || (null != vmmHostSerialNumber && 0 == vmmHostSerialNumber.length())){
                                        //clean up all associations
                                        cleanUpAssociationData(deviceObject);
                                        if(debugOutput.check(15)){
                                            debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Host Serial Number was null so cleaned up the associations");
                                        }
                                        return;
                                    }
                                    if(debugOutput.check(15)){
                                        debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : The vm Host Serial Number " + vmmHostSerialNumber);
                                    }

                                    /*Device type does not matter here*/
                                    vmHostDeviceKey = myNodeRelationshipManager.getAssociatedDeviceKey(vmmHostSerialNumber);

                                    // The serial number is the only lookup key, whatever the
                                    // device type. For example, serial "ABC" with no matching
                                    // device gives 0, and the else branch logs and leaves the loop
                                    // without any cleanup.
                                    if (vmHostDeviceKey != 0) {
                                        // Records the guest-to-host relation in memory; the update
                                        // in finally persists it.
                                        myNodeRelationships.setTheAssociation(deviceObject.getDeviceKey(), vmHostDeviceKey, "VMGuestToVMHost", false);
                                        // Also places the guest under the host in the container
                                        // tree, using the same manager and relationships.
                                        VMHostAssociationDataHandler.setTreeAssociation(deviceObject, myNodeRelationshipManager,
                                                                           myNodeRelationships,
                                                                           vmHostDeviceKey,
                                                                           false);
                                        if(debugOutput.check(15)){
                                            debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Should have created the association between" +
                                            deviceObject.getDeviceKey() + " and " + vmHostDeviceKey);
                                        }
                                        break;
                                    }else{

                                        if(debugOutput.check(15)) {
                                            debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER : Vm Host with this serial "+
                                                    "number was not found in HPSIM dB");
                                        }
                                        break;
                                    }
                                }else{
                                    // wait for 100 millisecond and then try again
                                    Thread.sleep(100);
                                }
                            }
                        }catch(java.rmi.RemoteException ex){
                            debugOutput.exception(ex);
                        }catch(InterruptedException ie){
                            debugOutput.exception(ie);
                            // Restores the interrupt flag, which is cleared when the sleep throws,
                            // so callers can still see the interrupt.
                            Thread.currentThread().interrupt();
                        }catch(Exception e){
                            // Any other failure, including one from the SIMIntegration
                            // constructor, is logged and falls through to finally.
                            debugOutput.exception(e);
                        }finally{
                            //RELEASE YOUR LOCK
                            myNodeRelationshipManager.update(myNodeRelationships);
                            // Runs on every exit from the try block, whichever branch or exception
                            // ended it.
                            NodeAssociationsManager.releaseWriteLock();

                        }
                        // SIM Integration End
                    } else {
                        // A disabled integration removes the guest's existing host link rather
                        // than leaving it in place.
                        debugOutput.fine("VMGuestASSOCIATIONDATAHANDLER, VMM Integration not enabled");
                        cleanUpAssociationData(deviceObject);
                    }

                } //END if identified as VM subtype
                else {
                // A node that is not a Server with the VM guest subtype keeps no guest-to-host
                // link.
                debugOutput.fine("IN The VMGuestASSOCIATIONDATAHANDLER.... - Cleaning up the associations");
                cleanUpAssociationData(deviceObject);
                }

    }

    public NodeAssociations loadAssociationDataFromDb(MxNode node) {
        int nodeDBKey = node.getDeviceKey();
        // Reads this node's stored associations by device key, then passes them through the host
        // handler's shared loader, whose result replaces the first object.
        NodeAssociations aNewGuestNodeAssoc =  myNodeRelationshipManager.getNodeAssociations(nodeDBKey, true);
        aNewGuestNodeAssoc = VMHostAssociationDataHandler.loadAssociationDataFromDbEx(node, myNodeRelationshipManager, aNewGuestNodeAssoc);
        return aNewGuestNodeAssoc;
    }

    public void setAssociationType(String associationType) {
        this.associationType  = associationType;
    }

    /**
     * Returns an empty string for every association type and language.
     */
    public String getUIStringToDisplayInList(String associationType, String language) {
        return "";
    }

    /**
     * Every association type is listed.
     */
    public boolean shouldBeInList(String associationType) {
        return true;
    }

    /**
     * node2 acts as the container: its associations are loaded, its topology tree is initialized,
     * and myAssoc's container tree is added beneath it before node2's associations are persisted;
     * myAssoc is returned unchanged.
     */
    public NodeAssociations  buildContainerTree(NodeAssociations myAssoc, MxNode node1, MxNode node2) {
        NodeAssociations hostNodeAssoc = myNodeRelationshipManager.getNodeAssociations(node2.getDeviceKey());
        hostNodeAssoc.initializeTopologyTree();
        hostNodeAssoc.getContainerDeviceTree().add(myAssoc.getContainerDeviceTree());
        myNodeRelationshipManager.update(hostNodeAssoc);
        return myAssoc;
    }



    /**
     * Replaces myNodeRelationshipManager with the default manager, and later calls on this handler
     * then use that manager. Persistence failures are logged.
     */
    public void cleanUpAssociationData(MxNode deviceObject) {
    // Delete both entries of this guest's VM guest to VM host association
        try {
            // After this call, the update in getAssociationData's finally block persists through
            // the default manager rather than the one the handler started with.
            myNodeRelationshipManager = NodeAssociationsManager.getDefaultManager();
            myNodeRelationshipManager.deleteBothEntriesForThisDeviceAndAssocType(deviceObject.getDeviceKey(), "VMGuestToVMHost");
        }  catch (NodeAssociationsPersistenceException nape) {
            debugOutput.exception(nape);
        }

    }





}
