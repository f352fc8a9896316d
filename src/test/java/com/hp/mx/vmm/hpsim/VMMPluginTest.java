/*
 * Integration tests for the VMM plug-in. startVmmService runs a VMM service on a free port, loads
 * it with a small inventory of host and guest serial numbers, and publishes the port before any
 * test runs. Each test registers devices with the shared node controller and then calls
 * identification, the association handlers, container-tree building or the status URL generator.
 * The outcome is read back in two places: the rows of the device_associations table and the
 * associations that NodeAssociationsManager keeps in memory. Several tests switch VMMInstalled
 * off, and enableVmm switches it back on before every test.
 */
package com.hp.mx.vmm.hpsim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.subjects.usermanager.MxUser;
import com.hp.mx.core.tools.discovery.DiscoverTheCMSLocalHost;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.portal.applet.view.tableview.UrlObject;
import com.hp.mx.vmm.hpsim.identification.VMMHostIdentification;
import com.hp.mx.vmm.hpsim.identification.associations.VMGuestAssociationDataHandler;
import com.hp.mx.vmm.hpsim.identification.associations.VMHostAssociationDataHandler;
import com.hp.mx.vmm.hpsim.statusurlgenerator.VmmStatusURLGenerator;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import vmmservice.VMMServiceServer;

/** Each test uses devices and serial numbers of its own, since the CMS's state is shared. */
public class VMMPluginTest
{
    /**
     * Subtype texts used both to mark devices and to compare with the subtype of the best
     * identification guess.
     */
    private static final String VM_HOST = NodeSubTypeMapper.VMHOST_SUBTYPE.toString();
    private static final String VM_GUEST = NodeSubTypeMapper.VMGUEST_SUBTYPE.toString();
    /**
     * The association type that every expected row carries, whether the guest handler or the host
     * handler made the link.
     */
    private static final String GUEST_TO_HOST = "VMGuestToVMHost";
    /**
     * The same default manager that the handlers update. Tests read its kept associations to check
     * the links, parents and container trees.
     */
    private static final NodeAssociationsManager manager = NodeAssociationsManager.getDefaultManager();
    /**
     * Kept so that a test can ask the running service what guest data it was sent.
     */
    private static VMMServiceServer vmmService;

    @BeforeClass
    public static void startVmmService() throws Exception
    {
        File inventory = File.createTempFile("inventory", ".txt");
        inventory.deleteOnExit();
        // The assertions treat each line as a host serial number followed by its guests' serial
        // numbers. For example, GUEST-2 is expected to link to the device whose serial is HOST-2.
        // HOST-5 has no guests, and GUEST-5 appears on no line.
        Files.write(inventory.toPath(), Arrays.asList("HOST-1 GUEST-1 GUEST-UNKNOWN", "HOST-2 GUEST-2", "HOST-3 GUEST-3", "HOST-4 GUEST-4", "HOST-5"));
        // The service must listen on a port that nothing else uses, so the port is taken from the
        // operating system rather than fixed.
        int port = freePort();
        vmmService = VMMServiceServer.start(inventory.getPath(), port);
        // VMMServicePort is the setting name that SIMIntegration reads its port from.
        System.setProperty("VMMServicePort", String.valueOf(port));
    }

    @Before
    public void enableVmm()
    {
        // identifyNodeLeavesTheGuessWhenItCannotConfirmAVmHost and
        // handlersRemoveLinksOfDevicesNotTheirsOrWhenVmmIsOff set this to "no" and leave it that
        // way, so it is reset before each test.
        System.setProperty("VMMInstalled", "YES");
    }

    private static int freePort() throws Exception
    {
        // Binding port 0 lets the operating system choose a free port. The socket is closed at
        // once so that the VMM service can bind that port.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    private static MxNode node(int key, String deviceType, String subType, String serialNumber, String workingAddress)
    {
        // The name is "device" plus the key, and the OS is always Windows. For key 12 this gives
        // device12, which appears in the guest data that hostHandlerLinksTheGuestsThatTheCmsKnows
        // expects.
        MxNode node = new MxNode(key, "device" + key, deviceType, serialNumber, workingAddress, "Windows");
        if (subType != null) {
            node.getDeviceSubTypes().add(subType);
        }
        MxNodeController.getDefaultControllerNoEx().addNode(node);
        return node;
    }

    /** A device that already has an association with device 999. */
    private static MxNode linkedNode(int key, String subType, String serialNumber, String workingAddress)
    {
        NodeAssociations assoc = manager.getNodeAssociations(key);
        // Device 999 is never registered, so this row only marks a prior link that the tests
        // expect a handler either to leave in place or to delete.
        assoc.setTheAssociation(key, 999, GUEST_TO_HOST, false);
        manager.update(assoc);
        return node(key, "Server", subType, serialNumber, workingAddress);
    }

    /** The rows of device_associations with the device on either side. */
    private static List<String> rows(int key) throws Exception
    {
        List<String> rows = new ArrayList<String>();
        Connection connection = DatabaseManager.getDefaultDatabase().getConnection("test");
        PreparedStatement statement = connection.prepareStatement("select * from device_associations where devicekey1 = ? or devicekey2 = ?");
        statement.setInt(1, key);
        statement.setInt(2, key);
        ResultSet resultSet = statement.executeQuery();
        while (resultSet.next()) {
            // Reads the columns by position and joins them as "devicekey1,devicekey2,type", the
            // same form as the expected strings.
            rows.add(resultSet.getInt(1) + "," + resultSet.getInt(2) + "," + resultSet.getString(3));
        }
        connection.close();
        return rows;
    }

    private static Object firstChildKey(NodeAssociations assoc)
    {
        // DefaultMutableTreeNode.getChildAt throws ArrayIndexOutOfBoundsException when the tree
        // has no children, so a missing link shows up as a test error.
        return ((DefaultMutableTreeNode) assoc.getContainerDeviceTree().getChildAt(0)).getUserObject();
    }

    private static DeviceIdentificationData.IdStateInfo identify(MxNode node, String guessType)
    {
        DeviceIdentificationData data = new DeviceIdentificationData(node.getSerialNumber());
        // Seeds a single guess with confidence 50 and the model "Model <key>", which lets a test
        // see whether identification raised the confidence or changed the other fields.
        data.addIdStateInfo(guessType, "", "Model " + node.getKey(), 50);
        new VMMHostIdentification().identifyNode(node, data);
        return data.getBestGuessItem();
    }

    @Test
    public void identifyNodeMarksAVmHostThatTheServiceKnows()
    {
        DeviceIdentificationData.IdStateInfo best = identify(node(1, "Server", null, "HOST-5", "127.0.0.1"), "Server");
        assertEquals("Server", best.getDevTypeId());
        assertEquals(VM_HOST, best.getSubTypeId());
        assertEquals("Model 1", best.getModelName());
        // HOST-5 is a host the service knows. The guess gains the VM host subtype and confidence
        // 100, while the device type and model stay as seeded.
        assertEquals(100, best.getConfidence());
    }

    @Test
    public void identifyNodeLeavesTheGuessWhenItCannotConfirmAVmHost() throws Exception
    {
        // The data carries no guess at all. The call must simply return without throwing.
        new VMMHostIdentification().identifyNode(node(2, "Server", null, "HOST-5", null), new DeviceIdentificationData("HOST-5"));
        // SERVER-3 appears in no inventory line.
        assertEquals(50, identify(node(3, "Server", null, "SERVER-3", null), "Server").getConfidence());
        // The serial belongs to a known host, but the device type is Workstation.
        assertEquals(50, identify(node(4, "Workstation", null, "HOST-5", null), "Workstation").getConfidence());
        String port = System.getProperty("VMMServicePort");
        // Points the plug-in at a port where no service listens. The finally block restores the
        // real port so that later tests still reach the service.
        System.setProperty("VMMServicePort", String.valueOf(freePort()));
        try {
            assertEquals(50, identify(node(5, "Server", null, "HOST-5", null), "Server").getConfidence());
        } finally {
            System.setProperty("VMMServicePort", port);
        }
        // With VMMInstalled off, the known host HOST-5 keeps its seeded confidence of 50.
        System.setProperty("VMMInstalled", "no");
        assertEquals(50, identify(node(6, "Server", null, "HOST-5", null), "Server").getConfidence());
    }

    @Test
    public void uniqueIdentifierOfAVmGuest()
    {
        MxNode guest = node(7, "Server", VM_GUEST, "GUEST-7", null);
        DeviceIdentificationData data = new DeviceIdentificationData("GUEST-7");
        // For a VM guest the UUID is preferred. The assertions below show the identifying number
        // being used when the UUID reads as "none".
        data.setIdAttribute("mswin.uuid", "UUID-7");
        data.setIdAttribute("mswin.identifyingnumber", "NUMBER-7");
        VMMHostIdentification identifier = new VMMHostIdentification();
        assertEquals("UUID-7", identifier.getUniqueIdentifierFromSystem(guest, data));
        // A device without the VM guest subtype gets null, even with the same identification data.
        assertNull(identifier.getUniqueIdentifierFromSystem(node(8, "Server", null, "SERVER-8", null), data));
        // " None " counts as no UUID despite its spaces and mixed case, so the result falls back
        // to the identifying number.
        data.setIdAttribute("mswin.uuid", " None ");
        assertEquals("NUMBER-7", identifier.getUniqueIdentifierFromSystem(guest, data));
        // When both attributes read as none, the result is null.
        data.setIdAttribute("mswin.identifyingnumber", "NONE");
        assertNull(identifier.getUniqueIdentifierFromSystem(guest, data));
    }

    @Test
    public void guestHandlerLinksTheGuestToItsHost() throws Exception
    {
        node(21, "Server", VM_HOST, "HOST-2", "127.0.0.1");
        MxNode guest = node(22, "Server", VM_GUEST, "GUEST-2", "127.0.0.1");
        new VMGuestAssociationDataHandler(guest).getAssociationData(guest, new DeviceIdentificationData("GUEST-2"));
        // The inventory lists GUEST-2 under HOST-2, so guest 22 is linked to device 21, with the
        // guest in the first column.
        assertEquals(Arrays.asList("22,21," + GUEST_TO_HOST), rows(22));
        // The link also places the guest under the host in the host's kept container tree.
        assertEquals(22, firstChildKey(manager.getNodeAssociations(21)));
    }

    @Test
    public void guestHandlerKeepsOrRemovesLinksItCannotMake() throws Exception
    {
        // The host is unknown to the CMS, or the guest has no working address: nothing changes.
        MxNode unknownHost = linkedNode(31, VM_GUEST, "GUEST-3", "127.0.0.1");
        // HOST-4 does have a device (40), so guest 41 is left unlinked only because it has no
        // working address.
        node(40, "Server", VM_HOST, "HOST-4", "127.0.0.1");
        MxNode noAddress = linkedNode(41, VM_GUEST, "GUEST-4", null);
        // No host serial number: the guest's links are removed.
        MxNode noHost = linkedNode(51, VM_GUEST, "GUEST-5", "127.0.0.1");
        MxNode[] guests = {unknownHost, noAddress, noHost};
        for (int i = 0; i < guests.length; i++) {
            new VMGuestAssociationDataHandler(guests[i]).getAssociationData(guests[i], new DeviceIdentificationData(guests[i].getSerialNumber()));
        }
        // GUEST-3 is listed under HOST-3, but no device has that serial, so the row made by
        // linkedNode survives.
        assertEquals(Arrays.asList("31,999," + GUEST_TO_HOST), rows(31));
        assertEquals(Arrays.asList("41,999," + GUEST_TO_HOST), rows(41));
        // GUEST-5 is on no inventory line. Its row is deleted, and the manager's in-memory copy is
        // emptied as well.
        assertEquals(0, rows(51).size());
        assertEquals(0, manager.getNodeAssociations(51).getAssociations().size());
    }

    @Test
    public void handlersRemoveLinksOfDevicesNotTheirsOrWhenVmmIsOff() throws Exception
    {
        // The handlers read no identification data.
        MxNode notAGuest = linkedNode(71, VM_HOST, "HOST-1", "127.0.0.1");
        // A host device passed to the guest handler has its link removed, and so does a guest
        // passed to the host handler.
        new VMGuestAssociationDataHandler(notAGuest).getAssociationData(notAGuest, null);
        MxNode notAHost = linkedNode(91, VM_GUEST, "GUEST-2", "127.0.0.1");
        new VMHostAssociationDataHandler(notAHost).getAssociationData(notAHost, null);
        // From here on, even devices of the right subtype lose their links.
        System.setProperty("VMMInstalled", "no");
        MxNode guest = linkedNode(61, VM_GUEST, "GUEST-2", "127.0.0.1");
        new VMGuestAssociationDataHandler(guest).getAssociationData(guest, null);
        MxNode host = linkedNode(81, VM_HOST, "HOST-1", "127.0.0.1");
        new VMHostAssociationDataHandler(host).getAssociationData(host, null);
        int[] keys = {71, 91, 61, 81};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(0, rows(keys[i]).size());
        }
    }

    @Test
    public void hostHandlerLinksTheGuestsThatTheCmsKnows() throws Exception
    {
        MxNode host = node(11, "Server", VM_HOST, "HOST-1", "127.0.0.1");
        // The inventory lists GUEST-1 and GUEST-UNKNOWN under HOST-1. Only GUEST-1 has a device,
        // so exactly one row is expected.
        node(12, "Server", VM_GUEST, "GUEST-1", "127.0.0.12");
        new VMHostAssociationDataHandler(host).getAssociationData(host, new DeviceIdentificationData("HOST-1"));
        assertEquals(Arrays.asList("12,11," + GUEST_TO_HOST), rows(11));
        assertEquals(12, firstChildKey(manager.getNodeAssociations(11)));
        // The guest's kept associations record the host as its parent.
        assertEquals(11, manager.getNodeAssociations(12).getParent());
        // The host handler also sends the linked guest's key, serial number, name, address and OS
        // to the service, in that order.
        assertEquals("12 GUEST-1 device12 127.0.0.12 Windows", vmmService.getGuestData("GUEST-1"));
    }

    @Test
    public void loadAssociationDataFromDbRebuildsTheContainers()
    {
        MxNode host = node(101, "Server", VM_HOST, "HOST-101", null);
        MxNode guest = node(102, "Server", VM_GUEST, "GUEST-102", null);
        NodeAssociations stored = new NodeAssociations(102);
        // Writes the row to device_associations and keeps this object as device 102's associations
        // before either handler loads anything.
        stored.setTheAssociation(102, 101, GUEST_TO_HOST, false);
        manager.update(stored);
        NodeAssociations hostAssoc = new VMHostAssociationDataHandler(host).loadAssociationDataFromDb(host);
        assertEquals(101, hostAssoc.getContainerDeviceTree().getUserObject());
        NodeAssociations guestAssoc = new VMGuestAssociationDataHandler(guest).loadAssociationDataFromDb(guest);
        assertTrue(guestAssoc.isInContainer());
        assertEquals(101, guestAssoc.getParent());
        // NodeAssociations defines no equals, so this asserts that the loaded object is the very
        // one the manager keeps for 101.
        assertEquals(hostAssoc, manager.getNodeAssociations(101));
        assertEquals(102, firstChildKey(hostAssoc));
    }

    @Test
    public void buildContainerTreePutsTheGuestUnderTheHost()
    {
        MxNode host = node(111, "Server", VM_HOST, "HOST-111", null);
        MxNode guest = node(112, "Server", VM_GUEST, "GUEST-112", null);
        // The guest handler takes the guest's kept associations and adds the guest under the
        // host's kept tree.
        new VMGuestAssociationDataHandler(guest).buildContainerTree(manager.getNodeAssociations(112), guest, host);
        assertEquals(112, firstChildKey(manager.getNodeAssociations(111)));

        MxNode otherGuest = node(113, "Server", VM_GUEST, "GUEST-113", null);
        // A fresh object that the manager does not keep, so the assertion below shows that the
        // host handler builds into the object it is given.
        NodeAssociations hostAssoc = new NodeAssociations(111);
        hostAssoc.initializeTopologyTree();
        new VMHostAssociationDataHandler(host).buildContainerTree(hostAssoc, otherGuest, host);
        // The manager's kept tree for 111 already holds 112 as its first child, so 113 being first
        // here confirms that the passed object was used.
        assertEquals(113, firstChildKey(hostAssoc));
        assertEquals(111, manager.getNodeAssociations(113).getParent());
    }

    @Test
    public void statusUrlPointsAtTheVmmStatusPageOnTheCms()
    {
        System.setProperty("VmmPort", "50000");
        System.setProperty("VmmStatusURL", "/vmm/status");
        MxNode guest = node(121, "Server", VM_GUEST, "GUEST-121", null);
        UrlObject link = new VmmStatusURLGenerator().getStatusUrl(guest, new MxUser());
        // The URL is built from the CMS name, VmmPort and VmmStatusURL, followed by the device
        // key, name, serial number and subtype. The subtype text is form-encoded, with its space
        // written as "+".
        assertEquals("https://" + DiscoverTheCMSLocalHost.getTheXeDevice().getNameForLink() + ":50000/vmm/status"
                + "?deviceKey=121&deviceName=device121&deviceSerialNumber=GUEST-121&deviceSubType=VM+Guest", link.url);
        assertEquals(2, link.displayMode);
        System.setProperty("VmmStatusURL", "Default");
        // Setting VmmStatusURL to "Default" turns the link off, so no UrlObject is returned.
        assertNull(new VmmStatusURLGenerator().getStatusUrl(guest, new MxUser()));
    }
}
