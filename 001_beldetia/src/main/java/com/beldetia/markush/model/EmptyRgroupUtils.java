/*
 * Encodes and decodes the empty_rgroups molecule property, which records R-groups that have no
 * fragments but do have a bridge or a non-default R-logic condition. toString writes one entry for
 * each such R-group, sorted by ID and joined by commas. loadFromString splits the string back and
 * passes each entry's ID, bridge and condition to the caller. Each entry has the form
 * id:bridge:range:restH:dependent, with empty fields left blank and trailing colons removed.
 */
package com.beldetia.markush.model;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.markush.util.UrlEncodingUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

final class EmptyRgroupUtils {

    private static final Logger logger = Logger.getLogger(EmptyRgroupUtils.class.getName());

    private static final String PROP_EMPTY_RGROUPS = "empty_rgroups";

    private EmptyRgroupUtils() {
    }

    static String toString(Collection<Integer> emptyRgroups,
                           Function<Integer, RgroupBridgeId> getBridgeId,
                           Function<Integer, RlogicCondition> getRlogic) {

        // R-groups with neither a bridge nor a non-default condition become null in orNull and are
        // not written.
        String prop = emptyRgroups.stream()
                .sorted()
                .map(rgroupId -> EmptyRgroup.orNull(rgroupId, getBridgeId.apply(rgroupId), getRlogic.apply(rgroupId)))
                .filter(Objects::nonNull)
                .map(EmptyRgroup::toString)
                .collect(Collectors.joining(","));
        // An empty result becomes null, not an empty string.
        return prop.isEmpty() ? null : prop;
    }

    static void loadFromString(String prop, Map<Integer, RgroupBridgeId> bridgeMap,
                               Map<Integer, RlogicCondition> rlogicMap, Consumer<Integer> forEachId) {
        // A missing property means there are no empty R-groups to restore.
        if (prop == null) {
            return;
        }
        // An entry that fails to parse yields null and is skipped, so one bad entry does not stop
        // the others.
        Arrays.stream(prop.split(","))
                .map(EmptyRgroup::fromString)
                .filter(Objects::nonNull)
                .forEach(emptyRgroup -> {
                    // The ID is passed on first, so the caller can create the R-group before its
                    // bridge and condition are recorded.
                    forEachId.accept(emptyRgroup.id);
                    if (emptyRgroup.bridgeId != null) {
                        bridgeMap.put(emptyRgroup.id, emptyRgroup.bridgeId);
                    }
                    if (emptyRgroup.rlogicCondition != null) {
                        rlogicMap.put(emptyRgroup.id, emptyRgroup.rlogicCondition);
                    }
                });
    }

    static String getProperty(Molecule markush) {
        return MPropHandler.getPropertyString(markush, PROP_EMPTY_RGROUPS);
    }

    static void setProperty(Molecule markush, String prop) {
        markush.setProperty(PROP_EMPTY_RGROUPS, prop);
    }

    private static class EmptyRgroup {

        private static final String ILLEGAL_PROPERTY_MESSAGE = "Illegal empty R-group definition in molecule property: \"%s\".";
        private static final String WRONG_NUMBER_OF_PARTS_MESSAGE = "Illegal empty R-group definition in molecule property: \"%s\".. "
                + "The property must contain at most 4 colons.";
        private static final String BRIDGE_FORMAT = "%d+%d";

        private final int id;
        private final RgroupBridgeId bridgeId;
        private final RlogicCondition rlogicCondition;

        /**
         * Returns null when the entry would hold neither a bridge nor a condition.
         */
        static EmptyRgroup orNull(Integer rgroupId, RgroupBridgeId bridgeId, RlogicCondition rlogicCondition) {
            EmptyRgroup emptyRgroup = new EmptyRgroup(rgroupId, bridgeId, rlogicCondition);
            return emptyRgroup.bridgeId == null && emptyRgroup.rlogicCondition == null ? null : emptyRgroup;
        }

        EmptyRgroup(int id, RgroupBridgeId bridgeId, RlogicCondition rlogicCondition) {
            this.id = id;
            this.bridgeId = bridgeId;
            // A default condition is stored as null, so it counts as absent both in orNull and in
            // the string fields.
            this.rlogicCondition = rlogicCondition == null || rlogicCondition.isDefault() ? null : rlogicCondition;
        }

        static EmptyRgroup fromString(String prop) {
            String[] parts = prop.split(":");
            // At most five fields are allowed, which is four colons. String.split drops trailing
            // empty strings, so "7:::true" gives four parts.
            if (parts.length == 0 || parts.length > 5) {
                logger.log(Level.WARNING, String.format(WRONG_NUMBER_OF_PARTS_MESSAGE, prop));
                return null;
            }
            try {
                int id = Integer.parseInt(parts[0]);
                RgroupBridgeId bridgeId = null;
                // The bridge field is two R-group IDs joined by '+', for example "1+2". Without a
                // '+', substring throws, and the catch below turns that into a skipped entry.
                if (parts.length >= 2 && !parts[1].isEmpty()) {
                    String bridgeProp = parts[1];
                    int sep = bridgeProp.indexOf('+');
                    bridgeId = new RgroupBridgeId(Integer.parseInt(bridgeProp.substring(0, sep)), Integer.parseInt(bridgeProp.substring(sep + 1)));
                }
                RlogicCondition condition = null;
                // A condition is built only when there is a third field. A blank range, restH or
                // dependent field falls back to "", false or null.
                if (parts.length > 2) {
                    String range = ifNonEmpty(parts, 2, UrlEncodingUtils::restore, "");
                    boolean restH = ifNonEmpty(parts, 3, Boolean::parseBoolean, false);
                    Integer dependentRgroup = ifNonEmpty(parts, 4, Integer::parseInt, null);
                    condition = RlogicCondition.of(range, restH, dependentRgroup);
                }
                return orNull(id, bridgeId, condition);
            } catch (Exception e) {
                logger.log(Level.WARNING, String.format(ILLEGAL_PROPERTY_MESSAGE, prop), e);
                return null;
            }
        }

        private static <T> T ifNonEmpty(String[] parts, int index, Function<String, T> thenApply, T elseValue) {
            // Returns elseValue for a missing or blank field. Example: index 4 of "7:::true" does
            // not exist, so the dependent R-group is null.
            return parts.length > index && !parts[index].isEmpty() ? thenApply.apply(parts[index]) : elseValue;
        }

        @Override
        public String toString() {
            // Example: ID 5 with bridge 1+2 and no condition gives "5:1+2:::", trimmed to "5:1+2".
            // ID 7 with only restH gives "7:::true:", trimmed to "7:::true".
            String str = id
                    + ":" + bridgeIdToString()
                    + ":" + rlogicRangeString()
                    + ":" + restHToString()
                    + ":" + dependentRgroupToString();
            return stripEnd(str, ':');
        }

        /**
         * Removes every trailing ch. Empty inner fields stay, so later fields keep their
         * positions.
         */
        private static String stripEnd(String str, char ch) {
            int len;
            for (len = str.length(); len > 0 && str.charAt(len - 1) == ch; len--) {
            }
            return str.substring(0, len);
        }

        private String bridgeIdToString() {
            return bridgeId != null ? String.format(BRIDGE_FORMAT, bridgeId.getRgroupId1(), bridgeId.getRgroupId2()) : "";
        }

        private String rlogicRangeString() {
            // The range is written only when it is not the default, and it passes through
            // UrlEncodingUtils.encode here and restore when read.
            return rlogicCondition != null && rlogicCondition.hasNonDefaultRange() ? UrlEncodingUtils.encode(rlogicCondition.getRange()) : "";
        }

        private String restHToString() {
            // Only true is written; false is left blank and reads back as false.
            return rlogicCondition != null && rlogicCondition.isRestH() ? Boolean.toString(true) : "";
        }

        private String dependentRgroupToString() {
            return rlogicCondition != null && rlogicCondition.hasDependentRgroup() ? Integer.toString(rlogicCondition.getDependentRgroupId()) : "";
        }
    }
}
