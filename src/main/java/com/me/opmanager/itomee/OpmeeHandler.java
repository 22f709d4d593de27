/*
 * Parses ee.probes afresh on every call, so the lookups always follow the current property value.
 */
package com.me.opmanager.itomee;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * The probes that central knows, from the setting ee.probes: "regionID:display name" entries
 * separated by commas.
 */
public class OpmeeHandler {

    private static OpmeeHandler opmeeHandler = null;

    public static synchronized OpmeeHandler getInstance() {
        return opmeeHandler == null ? opmeeHandler = new OpmeeHandler() : opmeeHandler;
    }

    private Map<String, String> getProbes() {
        Map<String, String> probes = new LinkedHashMap<>();
        // An unset property splits into one empty name, which is skipped, giving an empty map.
        for (String probe : System.getProperty("ee.probes", "").split(",")) {
            // The limit of 2 keeps later colons in the display name: "P4:a:b" maps P4 to "a:b",
            // and "P3" alone maps to itself.
            String[] nameAndDisplayName = probe.split(":", 2);
            String name = nameAndDisplayName[0].trim();
            if (!name.isEmpty()) {
                probes.put(name, nameAndDisplayName.length > 1 ? nameAndDisplayName[1].trim() : name);
            }
        }
        return probes;
    }

    public Vector getAllProbeNames() {
        return new Vector(getProbes().keySet());
    }

    /**
     * The probe's own name when it has no display name.
     */
    public String getProbeDisplayName(String probeName) {
        // Also returns the given name for a probe that is not in the setting.
        return getProbes().getOrDefault(probeName, probeName);
    }
}
