package com.hp.mx.vmm.hpsim.identification;

import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.database.GlobalSettings;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxCMS;
import com.hp.mx.vmm.hpsim.SIMIntegration;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.security.GeneralSecurityException;

/**
 * This is the actual identification handler for the VM Host subtype.
 *
 * This class will first check for a GlobalSettings property named "VMMInstalled"
 * that if there are HOSTS with Subtypes that are supposed to be VMHOST's
 * Then we CAN do a lookup in the VMM db to determine if they really are or not.
 * 
 */
public class VMMHostIdentification extends com.hp.mx.core.tools.identification.BaseIdentifier
{
    private static final DebugSubsystem debugOutput = new DebugSubsystem(VMMHostIdentification.class);


    /**
     * Refines the best guess only: a node is re-marked as a VM host solely when the VMM lookup
     * confirms it, and any failure leaves earlier states untouched.
     */
    public void identifyNode(MxNode deviceObject, DeviceIdentificationData stateObject)
    {
        // get the best guess id state
        DeviceIdentificationData.IdStateInfo bestGuessItem = stateObject.getBestGuessItem();

        if (null == bestGuessItem) {  // can't identify null device
            return;
        }

        // A missing setting defaults to "no", so the lookup runs only when the property is YES in
        // any case and the server runs on Windows.
        String VMMComponentExistStr = GlobalSettings.getProperty("VMMInstalled", "no");

        if ((VMMComponentExistStr.equalsIgnoreCase("YES")) && (MxCMS.isWindows())) {

            //Check with the SIM SVC server
            // see if the node can be identified as a VM HOST...

            if (bestGuessItem.getDevTypeId().equals("Server") ||
                (deviceObject.getDeviceType().equals("Server")))
            {
                SIMIntegration vmmSimIdentifier = null;

                // Remote, security, binding and I/O failures are only logged, so an unreachable
                // SIM service never stops identification.
                try {
                    vmmSimIdentifier = new SIMIntegration();

                if (vmmSimIdentifier.isVmHost(deviceObject.getKey(), stateObject.getSerialNumber(), deviceObject.getWorkingAddress()))
                {
                        // Adds a Server state with the VM host subtype at confidence 100, keeping
                        // the best guess model name.
                        stateObject.addIdStateInfo("Server", NodeSubTypeMapper.VMHOST_SUBTYPE.toString(), bestGuessItem.getModelName(), 100);
                        debugOutput.fine("Have a VM HOST Subtype");
                    }
                }catch(java.rmi.RemoteException ex){
                    debugOutput.exception(ex);
                }catch(GeneralSecurityException ex){
                    debugOutput.exception(ex);
                }catch(NotBoundException ex){
                    debugOutput.exception(ex);
                }catch(IOException ex){
                    debugOutput.exception(ex);
                }
            }

        } else
            debugOutput.fine("VMM Integration not enabled");
    }

    /** OVERRIDE: if we are a VMGuest subtype,
     *  then we take the UUID (or else the identifying number) from the
     *  mswin identification attributes
     */
    public String getUniqueIdentifierFromSystem(MxNode deviceObject, DeviceIdentificationData stateObject)
    {
        String mswinIdentifier = stateObject.getIdAttribute("mswin.uuid");
        // A value of "none", ignoring case and surrounding spaces, counts as absent. Only nodes
        // already carrying the VM guest subtype use this override, and the UUID wins over the
        // identifying number.
        if  ((mswinIdentifier != null) && !mswinIdentifier.trim().toLowerCase().equals("none") &&
                (deviceObject.getDeviceSubTypes().contains(NodeSubTypeMapper.VMGUEST_SUBTYPE.toString()))) {
            debugOutput.fine("Have a VM guest Subtype and UUID of {0}", new Object[]{mswinIdentifier});
            return mswinIdentifier;
        }

        mswinIdentifier = stateObject.getIdAttribute("mswin.identifyingnumber");
        if  ((mswinIdentifier != null) && !mswinIdentifier.trim().toLowerCase().equals("none") &&
                (deviceObject.getDeviceSubTypes().contains(NodeSubTypeMapper.VMGUEST_SUBTYPE.toString()))) {
            debugOutput.fine("Have a VM guest Subtype and identifyingnumber of {0}", new Object[]{mswinIdentifier});
            return mswinIdentifier;
        }

        // Null when neither attribute is usable or the node is not a VM guest.
        return null;
    }
}
