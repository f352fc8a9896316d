// Stand-in for the VMM service, a server that commands other machines: it answers from an inventory file
// with one line a VM host, its serial number, then the serial numbers of its guests.
package vmmservice;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VMMServiceServer implements VMMService
{
    private final Map<String, List<String>> guestsByHost = new LinkedHashMap<String, List<String>>();
    private final Map<String, String> guestData = new HashMap<String, String>();

    public VMMServiceServer(String inventoryFile) throws IOException
    {
        Iterator<String> lines = Files.readAllLines(Paths.get(inventoryFile)).iterator();
        while (lines.hasNext()) {
            String line = lines.next().trim();
            if (line.length() > 0 && !line.startsWith("#")) {
                List<String> serialNumbers = Arrays.asList(line.split("\\s+"));
                guestsByHost.put(serialNumbers.get(0), new ArrayList<String>(serialNumbers.subList(1, serialNumbers.size())));
            }
        }
    }

    /** Creates the registry at the port, on loopback, and binds a server on the inventory there. */
    public static VMMServiceServer start(String inventoryFile, int port) throws IOException
    {
        System.setProperty("java.rmi.server.hostname", "localhost");
        VMMServiceServer server = new VMMServiceServer(inventoryFile);
        Registry registry = LocateRegistry.createRegistry(port);
        registry.rebind(SERVICE_NAME, UnicastRemoteObject.exportObject(server, 0));
        return server;
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1099;
        start(args[0], port);
        System.out.println("VMM service on port " + port + ", inventory " + args[0]);
        Thread.sleep(Long.MAX_VALUE);
    }

    public boolean isVmHost(int deviceKey, String serialNumber, String workingAddress)
    {
        return guestsByHost.containsKey(serialNumber);
    }

    public String getHostSNForGuest(int deviceKey, String serialNumber, String name, String workingAddress, String osName)
    {
        Iterator<Map.Entry<String, List<String>>> iter = guestsByHost.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, List<String>> host = iter.next();
            if (host.getValue().contains(serialNumber)) {
                return host.getKey();
            }
        }
        return null;
    }

    public List getGuestSNsForHost(int deviceKey, String serialNumber, String name, String workingAddress, String osName)
    {
        return guestsByHost.get(serialNumber);
    }

    public synchronized void setGuestData(int deviceKey, String serialNumber, String name, String workingAddress, String osName)
    {
        String data = deviceKey + " " + serialNumber + " " + name + " " + workingAddress + " " + osName;
        guestData.put(serialNumber, data);
        System.out.println("VMM service: guest data " + data);
    }

    /** What setGuestData last kept for the guest. */
    public synchronized String getGuestData(String serialNumber)
    {
        return guestData.get(serialNumber);
    }
}
