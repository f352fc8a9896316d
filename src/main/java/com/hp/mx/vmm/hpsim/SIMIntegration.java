/*
 * Connects to the VMM service through the Java RMI registry on localhost and passes each query or
 * update straight to the remote object. The constructor does the lookup once, and every later call
 * reuses that remote reference, so a service that goes away afterwards surfaces as a
 * RemoteException from the forwarding methods. The port comes from the VMMServicePort setting and
 * is read only once, at construction.
 */
package com.hp.mx.vmm.hpsim;

import com.hp.mx.database.GlobalSettings;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.security.GeneralSecurityException;
import java.util.List;

import vmmservice.VMMService;

/**
 * The plug-in's client of the VMM service, looked up in the RMI registry on this machine at the
 * port that the global setting VMMServicePort names (1099 when unset).
 */
public class SIMIntegration
{
    private final VMMService vmmService;

    public SIMIntegration() throws RemoteException, NotBoundException, GeneralSecurityException, IOException
    {
        // A setting that is not a whole number makes Integer.parseInt throw NumberFormatException,
        // which is unchecked and not among the declared exceptions.
        int port = Integer.parseInt(GlobalSettings.getProperty("VMMServicePort", "1099"));
        // getRegistry only builds a local reference without contacting anything. The lookup is the
        // first remote call, so a port with nothing listening fails here with a RemoteException,
        // and a bound object of another type fails the cast.
        vmmService = (VMMService) LocateRegistry.getRegistry("localhost", port).lookup(VMMService.SERVICE_NAME);
    }

    public boolean isVmHost(int deviceKey, String serialNumber, String workingAddress) throws RemoteException
    {
        return vmmService.isVmHost(deviceKey, serialNumber, workingAddress);
    }

    public String getHostSNForGuest(int deviceKey, String serialNumber, String name, String workingAddress, String osName) throws RemoteException
    {
        return vmmService.getHostSNForGuest(deviceKey, serialNumber, name, workingAddress, osName);
    }

    public List getGuestSNsForHost(int deviceKey, String serialNumber, String name, String workingAddress, String osName) throws RemoteException
    {
        return vmmService.getGuestSNsForHost(deviceKey, serialNumber, name, workingAddress, osName);
    }

    public void setGuestData(int deviceKey, String serialNumber, String name, String workingAddress, String osName) throws RemoteException
    {
        vmmService.setGuestData(deviceKey, serialNumber, name, workingAddress, osName);
    }
}
