// Stand-in for the VMM service's remote interface, as the plug-in's SIMIntegration calls it.
package vmmservice;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

public interface VMMService extends Remote
{
    String SERVICE_NAME = "VMMService";

    boolean isVmHost(int deviceKey, String serialNumber, String workingAddress) throws RemoteException;

    String getHostSNForGuest(int deviceKey, String serialNumber, String name, String workingAddress, String osName) throws RemoteException;

    List getGuestSNsForHost(int deviceKey, String serialNumber, String name, String workingAddress, String osName) throws RemoteException;

    void setGuestData(int deviceKey, String serialNumber, String name, String workingAddress, String osName) throws RemoteException;
}
