/*
 * Serializes per-R-group extras (a bridge id and a non-default R-logic condition) into one
 * comma-separated Markush molecule property, and parses them back. toString gathers each R-group's
 * data through the two lookup functions, while loadFromString fills the given maps and reports
 * every parsed id to a callback. getProperty and setProperty only move the string in and out of
 * the "empty_rgroups" property. The nested EmptyRgroup holds one entry and converts it to and from
 * the colon-separated form id:bridge:range:restH:dependent.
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

import org.apache.commons.lang3.StringUtils;

final class EmptyRgroupUtils {

    private static final Logger logger = Logger.getLogger(EmptyRgroupUtils.class.getName());

    private static final String PROP_EMPTY_RGROUPS = "empty_rgroups";

    private EmptyRgroupUtils() {
    }

    static String toString(Collection<Integer> emptyRgroups,
                           Function<Integer, RgroupBridgeId> getBridgeId,
                           Function<Integer, RlogicCondition> getRlogic) {
        // Ids are sorted so the output is stable. orNull drops R-groups that have neither a bridge
        // nor a non-default condition. For example, ids {3, 1}, where 1 has bridge 2+4 and 3 has
        // nothing, give "1:2+4".
        String prop = emptyRgroups.stream()
                .sorted()
                .map(rgroupId -> EmptyRgroup.orNull(rgroupId, getBridgeId.apply(rgroupId), getRlogic.apply(rgroupId)))
                .filter(Objects::nonNull)
                .map(EmptyRgroup::toString)
                .collect(Collectors.joining(","));
        // When nothing remains, null is returned rather than "", so callers can leave the property
        // unset.
        return prop.isEmpty() ? null : prop;
    }

    static void loadFromString(String prop,
                               Map<Integer, RgroupBridgeId> bridgeMap,
                               Map<Integer, RlogicCondition> rlogicMap,
                               Consumer<Integer> forEachId) {
        // A missing property means there is nothing to load, so the maps and the callback are left
        // untouched.
        if (prop == null) {
            return;
        }

        Arrays.stream(prop.split(","))
                .map(EmptyRgroup::fromString)
                .filter(Objects::nonNull)
                .forEach((emptyRgroup) -> {
                    // The callback runs for every valid entry, before the maps are updated. Maps
                    // are only written for parts that are present, so an older map value for the
                    // same id is not cleared when the new entry lacks that part.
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
        return MPropHandler.convertToString(markush.properties(), PROP_EMPTY_RGROUPS);
    }

    static void setProperty(Molecule markush, String prop) {
        markush.setProperty(PROP_EMPTY_RGROUPS, prop);
    }

    private static class EmptyRgroup {

        private static final String ILLEGAL_PROPERTY_MESSAGE =
                "Illegal empty R-group definition in molecule property: \"%s\".";

        private static final String WRONG_NUMBER_OF_PARTS_MESSAGE = ILLEGAL_PROPERTY_MESSAGE +
                ". The property must contain at most 4 colons.";

        private static final String BRIDGE_FORMAT = "%d+%d";

        /**
         * The R-group id, which is always the first colon-separated field.
         */
        private final int id;

        private final RgroupBridgeId bridgeId;

        private final RlogicCondition rlogicCondition;

        static EmptyRgroup orNull(Integer rgroupId, RgroupBridgeId bridgeId, RlogicCondition rlogicCondition) {
            EmptyRgroup emptyRgroup = new EmptyRgroup(rgroupId, bridgeId, rlogicCondition);
            return (emptyRgroup.bridgeId != null || emptyRgroup.rlogicCondition != null) ? emptyRgroup : null;
        }

        /**
         * The constructor normalizes a default condition to null, so orNull and the string writers
         * treat it exactly like an absent one.
         */
        EmptyRgroup(int id, RgroupBridgeId bridgeId, RlogicCondition rlogicCondition) {
            this.id = id;
            this.bridgeId = bridgeId;
            this.rlogicCondition = (rlogicCondition == null || rlogicCondition.isDefault()) ? null : rlogicCondition;
        }

        static EmptyRgroup fromString(String prop) {
            // String.split drops trailing empty fields, so "5:::true" yields ["5", "", "",
            // "true"], a length of 4. This is why the later fields are read through ifNonEmpty
            // with bounds checks.
            String[] parts = prop.split(":");

            if ((parts.length == 0) || (parts.length > 5)) {
                logger.log(Level.WARNING, String.format(WRONG_NUMBER_OF_PARTS_MESSAGE, prop));
                return null;
            }

            try {
                // A non-numeric id throws NumberFormatException. The catch below logs it and
                // returns null, so one bad entry does not stop the others.
                int id = Integer.parseInt(parts[0]);

                RgroupBridgeId bridgeId = null;
                if ((parts.length >= 2) && !parts[1].isEmpty()) {
                    String bridgeProp = parts[1];
                    // If the bridge field has no '+', sep is -1 and substring throws. This is
                    // caught below, and the entry is skipped.
                    int sep = bridgeProp.indexOf('+');
                    bridgeId = new RgroupBridgeId(Integer.parseInt(bridgeProp.substring(0, sep)),
                            Integer.parseInt(bridgeProp.substring(sep + 1)));
                }

                RlogicCondition condition = null;
                // When only the id and bridge are present, the condition stays null. Otherwise
                // absent fields default to an empty range, restH false and no dependent R-group.
                if (parts.length > 2) {
                    String range = ifNonEmpty(parts, 2, UrlEncodingUtils::restore, "");
                    boolean restH = ifNonEmpty(parts, 3, Boolean::parseBoolean, false);
                    Integer dependentRgroup = ifNonEmpty(parts, 4, Integer::parseInt, null);
                    condition = RlogicCondition.of(range, restH, dependentRgroup);
                }

                // If an entry parses but carries neither a bridge nor a non-default condition, it
                // becomes null and is filtered out by the caller.
                return orNull(id, bridgeId, condition);
            } catch (Exception e) {
                logger.log(Level.WARNING, String.format(ILLEGAL_PROPERTY_MESSAGE, prop), e);
                return null;
            }
        }

        /**
         * Returns elseValue when the index is past the array end or the field is empty, and
         * applies the parser otherwise.
         */
        private static <T> T ifNonEmpty(String[] parts, int index, Function<String, T> thenApply, T elseValue) {
            return (parts.length > index) && !parts[index].isEmpty() ? thenApply.apply(parts[index]) : elseValue;
        }

        @Override
        public String toString() {
            // Every field is written with its colon, and the trailing colons are then stripped.
            // For example, id 5 with only restH set gives "5:::true", and with nothing after the
            // bridge 2+4 it gives "5:2+4".
            String str = id
                    + ":" + bridgeIdToString()
                    + ":" + rlogicRangeString()
                    + ":" + restHToString()
                    + ":" + dependentRgroupToString();
            return StringUtils.stripEnd(str, ":");
        }

        private String bridgeIdToString() {
            return (bridgeId != null) ? String.format(BRIDGE_FORMAT, bridgeId.getRgroupId1(), bridgeId.getRgroupId2())
                    : "";
        }

        private String rlogicRangeString() {
            // The range is written only when it differs from the default, so a default range
            // round-trips as an empty field.
            return (rlogicCondition != null) && rlogicCondition.hasNonDefaultRange()
                    ? UrlEncodingUtils.encode(rlogicCondition.getRange())
                    : "";
        }

        private String restHToString() {
            return (rlogicCondition != null) && rlogicCondition.isRestH() ? Boolean.toString(true) : "";
        }

        private String dependentRgroupToString() {
            return (rlogicCondition != null) && rlogicCondition.hasDependentRgroup()
                    ? Integer.toString(rlogicCondition.getDependentRgroupId())
                    : "";
        }

    }
}
