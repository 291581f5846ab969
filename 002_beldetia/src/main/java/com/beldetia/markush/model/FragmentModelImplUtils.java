/*
 * Moves a map of R-group bridge ids to bridge R-group ids into and out of one string property on a
 * Molecule. The create method builds the string and the set method stores it. The get method reads
 * it back, and the load method parses it into a map the caller supplies.
 */
package com.beldetia.markush.model;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

final class FragmentModelImplUtils {

    private FragmentModelImplUtils() {
    }

    static final String PROP_EMPTY_BRIDGES = "empty_rgroup_bridges";

    // Each entry is written as "rgId1+rgId2:bridgeRgId", entries separated by commas.
    static String createEmptyBridgesProperty(Map<RgroupBridgeId, Integer> bridgeMap,
            Collection<RgroupBridgeId> emptyBridges) {
        // Gives null, not an empty string, when there are no bridges, and the load method returns
        // early on null.
        if (emptyBridges.isEmpty()) {
            return null;
        } else {
            return emptyBridges
                .stream()
                .map(bridgeId -> String.format("%d+%d:%d", bridgeId.getRgroupId1(), bridgeId.getRgroupId2(), bridgeMap.get(bridgeId)))
                .collect(Collectors.joining(","));
        }
    }

    static void loadEmptyBridgesFromString(String bridgeProp, Map<RgroupBridgeId, Integer> bridgeMap) {
        if(bridgeProp == null) {
            return;
        }
        for (String bridge : bridgeProp.split(",")) {
            try {
                int sep1 = bridge.indexOf('+');
                int sep2 = bridge.indexOf(':');
                // For "1+2:5", sep1 is 1 and sep2 is 3, which parse to 1, 2 and 5.
                int rgId1 = Integer.parseInt(bridge.substring(0, sep1));
                int rgId2 = Integer.parseInt(bridge.substring(sep1 + 1, sep2));
                int bridgeRgId = Integer.parseInt(bridge.substring(sep2 + 1));
                // A repeated id pair overwrites the earlier value in the map.
                bridgeMap.put(new RgroupBridgeId(rgId1, rgId2), bridgeRgId);
            } catch (Exception e) {
                // A bad entry is logged and skipped, and the loop still loads the other entries.
                Logger.getLogger(BasicFragmentModel.class.getName())
                    .log(Level.WARNING, "Illegal bridge definition in molecule property: \"" + bridge + "\".", e);
            }
        }
    }

    static String getEmptyBridgesProperty(Molecule markush) {
        return MPropHandler.convertToString(markush.properties(), PROP_EMPTY_BRIDGES);
    }

    static void setEmptyBridgesProperty(Molecule markush, String bridgeProp) {
        markush.setProperty(PROP_EMPTY_BRIDGES, bridgeProp);
    }

}
