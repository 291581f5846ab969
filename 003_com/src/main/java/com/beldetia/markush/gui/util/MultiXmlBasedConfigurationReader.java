/*
 * Merges several XML checker configurations into one ConfigurationReader, with the earlier stream
 * winning each conflict. Each stream gets its own XMLBasedConfigurationReader, created in the
 * constructor and kept in stream order. For checkers, the first checker with a given descriptor
 * name is kept and later ones are dropped. For default fixers, the first reader that supplies a
 * fixer for an error type decides it.
 */
package com.beldetia.markush.gui.util;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class MultiXmlBasedConfigurationReader implements ConfigurationReader {

    private final List<XMLBasedConfigurationReader> readers;

    /**
     * @param inputStreams the XML configurations, earlier ones take precedence
     * @param factory the {@link beldetia.structurechecker.factory.CheckerFixerFactory} object
     */
    MultiXmlBasedConfigurationReader(Collection<InputStream> inputStreams, CheckerFixerFactory factory) {
        // Collecting to a list keeps the order of the given collection, and that order sets the
        // precedence used by both getters.
        readers = inputStreams.stream().map(in -> new XMLBasedConfigurationReader(in, factory)).collect(Collectors.toList());
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public List<StructureChecker> getCheckerList() {
        final Set<String> nameSet = new HashSet<>();
        final List<StructureChecker> result = new ArrayList<>();
        
        readers.stream()
            .map(XMLBasedConfigurationReader::getCheckerList)
            .flatMap(Collection::stream)
            .forEachOrdered(sc -> {
                // The Set's add returns false for a name already seen, so a later checker with the
                // same name is skipped and the earlier one keeps its position.
                if (nameSet.add(sc.getDescriptor().getName())) {
                    result.add(sc);
                }
            });
        return result;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() {
        Map<StructureCheckerErrorType, StructureFixer> result = new HashMap<>();
        
        readers.forEach(r -> r.getErrorTypeDefaultFixerMap().forEach((k, v) -> {
            // The containsKey guard stops a later reader from replacing a fixer already chosen for
            // the same error type.
            if (!result.containsKey(k)) {
                result.put(k, v);
            }
        }));
        
        return result;
    }
}
