// Stand-in for the management server's API: what identification found for a device.
package com.hp.mx.core.tools.identification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceIdentificationData
{
    private final String serialNumber;
    private final Map<String, String> idAttributes = new HashMap<String, String>();
    private final List<IdStateInfo> idStates = new ArrayList<IdStateInfo>();

    public DeviceIdentificationData(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() { return serialNumber; }

    public String getIdAttribute(String name) { return idAttributes.get(name); }

    public void setIdAttribute(String name, String value) { idAttributes.put(name, value); }

    public void addIdStateInfo(String devTypeId, String subTypeId, String modelName, int confidence)
    {
        idStates.add(new IdStateInfo(devTypeId, subTypeId, modelName, confidence));
    }

    /** The id state with the highest confidence, the first of equals; null when there is none. */
    public IdStateInfo getBestGuessItem()
    {
        IdStateInfo best = null;
        Iterator<IdStateInfo> iter = idStates.iterator();
        while (iter.hasNext()) {
            IdStateInfo state = iter.next();
            if (best == null || state.getConfidence() > best.getConfidence()) {
                best = state;
            }
        }
        return best;
    }

    public static class IdStateInfo
    {
        private final String devTypeId;
        private final String subTypeId;
        private final String modelName;
        private final int confidence;

        IdStateInfo(String devTypeId, String subTypeId, String modelName, int confidence)
        {
            this.devTypeId = devTypeId;
            this.subTypeId = subTypeId;
            this.modelName = modelName;
            this.confidence = confidence;
        }

        public String getDevTypeId() { return devTypeId; }

        public String getSubTypeId() { return subTypeId; }

        public String getModelName() { return modelName; }

        public int getConfidence() { return confidence; }
    }
}
