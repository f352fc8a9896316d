// Plays the management server that loads the plug-in, and no more: it adds the devices of a file to the CMS,
// identifies them, links VM guests and hosts, reloads those links and prints each device's VMM status link.
package cmsexample;

import com.hp.mx.core.controllers.MxNodeController;
import com.hp.mx.core.nodemanager.MxNode;
import com.hp.mx.core.nodemanager.NodeAssociations;
import com.hp.mx.core.nodemanager.NodeAssociationsManager;
import com.hp.mx.core.nodemanager.NodeSubTypeMapper;
import com.hp.mx.core.subjects.usermanager.MxUser;
import com.hp.mx.core.tools.identification.DeviceIdentificationData;
import com.hp.mx.core.tools.identification.associations.BaseNodeRelationshipHandler;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.portal.applet.view.tableview.UrlObject;
import com.hp.mx.vmm.hpsim.identification.VMMHostIdentification;
import com.hp.mx.vmm.hpsim.identification.associations.VMGuestAssociationDataHandler;
import com.hp.mx.vmm.hpsim.identification.associations.VMHostAssociationDataHandler;
import com.hp.mx.vmm.hpsim.statusurlgenerator.VmmStatusURLGenerator;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CMSExample
{
    private static final NodeSubTypeMapper[] handledSubTypes = {NodeSubTypeMapper.VMHOST_SUBTYPE, NodeSubTypeMapper.VMGUEST_SUBTYPE};

    public static void main(String[] args) throws Exception
    {
        MxNodeController controller = MxNodeController.getDefaultControllerNoEx();
        Map<Integer, DeviceIdentificationData> idData = new HashMap<Integer, DeviceIdentificationData>();
        Iterator<String> lines = Files.readAllLines(Paths.get(args[0])).iterator();
        while (lines.hasNext()) {
            String line = lines.next().trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            // key;name;device type;subtypes;serial number;working address;OS name;model name;mswin.uuid;mswin.identifyingnumber
            String[] fields = line.split(";");
            MxNode node = new MxNode(Integer.parseInt(fields[0]), fields[1], fields[2], fields[4], fields[5].equals("-") ? null : fields[5], fields[6]);
            if (!fields[3].equals("-")) {
                node.getDeviceSubTypes().addAll(Arrays.asList(fields[3].split(",")));
            }
            controller.addNode(node);
            DeviceIdentificationData data = new DeviceIdentificationData(node.getSerialNumber());
            if (fields.length > 8) {
                data.setIdAttribute("mswin.uuid", fields[8]);
            }
            if (fields.length > 9) {
                data.setIdAttribute("mswin.identifyingnumber", fields[9]);
            }
            data.addIdStateInfo(node.getDeviceType(), node.getDeviceSubType(), fields[7], 50);
            idData.put(node.getDeviceKey(), data);
        }

        System.out.println("== Identification: type / subtype / model / confidence, unique identifier");
        VMMHostIdentification identifier = new VMMHostIdentification();
        String vmHostSubType = NodeSubTypeMapper.VMHOST_SUBTYPE.toString();
        Iterator<MxNode> iter = controller.getNodes().iterator();
        while (iter.hasNext()) {
            MxNode node = iter.next();
            DeviceIdentificationData data = idData.get(node.getDeviceKey());
            identifier.identifyNode(node, data);
            DeviceIdentificationData.IdStateInfo best = data.getBestGuessItem();
            if (vmHostSubType.equals(best.getSubTypeId()) && !node.getDeviceSubTypes().contains(vmHostSubType)) {
                node.getDeviceSubTypes().add(vmHostSubType);
            }
            System.out.println(node.getNameString() + ": " + best.getDevTypeId() + " / " + best.getSubTypeId() + " / " + best.getModelName()
                    + " / " + best.getConfidence() + ", " + identifier.getUniqueIdentifierFromSystem(node, data));
        }

        System.out.println("== device_associations: devicekey1, devicekey2, associationtype");
        runHandlers(idData, false);
        Connection connection = DatabaseManager.getDefaultDatabase().getConnection("CMSExample");
        ResultSet rows = connection.createStatement().executeQuery("select * from device_associations order by devicekey1");
        while (rows.next()) {
            System.out.println(rows.getInt(1) + ", " + rows.getInt(2) + ", " + rows.getString(3));
        }
        connection.close();

        System.out.println("== Reloaded: parent, keys in the container tree");
        NodeAssociationsManager manager = NodeAssociationsManager.getDefaultManager();
        runHandlers(idData, true);
        iter = controller.getNodes().iterator();
        while (iter.hasNext()) {
            MxNode node = iter.next();
            NodeAssociations assoc = manager.getNodeAssociations(node.getDeviceKey());
            StringBuffer treeKeys = new StringBuffer();
            if (assoc.getContainerDeviceTree() != null) {
                Enumeration treeNodes = assoc.getContainerDeviceTree().preorderEnumeration();
                while (treeNodes.hasMoreElements()) {
                    treeKeys.append(" ").append(treeNodes.nextElement());
                }
            }
            System.out.println(node.getNameString() + ": parent " + assoc.getParent() + ", tree" + treeKeys);
        }

        System.out.println("== VMM status links");
        VmmStatusURLGenerator urlGenerator = new VmmStatusURLGenerator();
        iter = controller.getNodes().iterator();
        while (iter.hasNext()) {
            MxNode node = iter.next();
            UrlObject link = urlGenerator.getStatusUrl(node, new MxUser());
            System.out.println(node.getNameString() + ": " + (link == null ? "no link" : link.url + " (display mode " + link.displayMode + ")"));
        }
    }

    /** Runs the handler of each VM host, then of each VM guest: getAssociationData, or loadAssociationDataFromDb to reload. */
    private static void runHandlers(Map<Integer, DeviceIdentificationData> idData, boolean reload)
    {
        for (int i = 0; i < handledSubTypes.length; i++) {
            Iterator<MxNode> iter = MxNodeController.getDefaultControllerNoEx().getNodes().iterator();
            while (iter.hasNext()) {
                MxNode node = iter.next();
                if (!node.getDeviceSubTypes().contains(handledSubTypes[i].toString())) {
                    continue;
                }
                BaseNodeRelationshipHandler handler;
                if (handledSubTypes[i] == NodeSubTypeMapper.VMHOST_SUBTYPE) {
                    handler = new VMHostAssociationDataHandler(node);
                } else {
                    handler = new VMGuestAssociationDataHandler(node);
                }
                if (reload) {
                    handler.loadAssociationDataFromDb(node);
                } else {
                    handler.getAssociationData(node, idData.get(node.getDeviceKey()));
                }
            }
        }
    }
}
