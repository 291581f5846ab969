/*
 * Names a molecule fragment by standardizing it and comparing it with standardized molecules
 * loaded from a list of dictionaries. The constructor loads every dictionary eagerly and keeps the
 * results in the given order. Non-user dictionaries are shared across all handlers through a
 * static cache, while user dictionaries are read again for each handler.
 */
package com.beldetia.markush.text;

import beldetia.struc.Molecule;

import com.beldetia.markush.dictionary.Dictionary;
import com.beldetia.search.DuplicateChecker;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

final class FragmentDictionaryHandler {

    private static final Logger logger = Logger.getLogger(FragmentDictionaryHandler.class.getName());


    /**
     * Shared by every instance for the life of the class; entries are only added, never removed.
     */
    private static final ConcurrentHashMap<Dictionary, List<Molecule>> nonUserDictionaryCache = new ConcurrentHashMap<>();

    private final List<List<Molecule>> templates;

    FragmentDictionaryHandler(List<Dictionary> dictionaries) {
        this.templates = dictionaries.stream().map(FragmentDictionaryHandler::load).collect(Collectors.toList());
    }

    private static List<Molecule> load(Dictionary d) {
        // Non-user dictionaries are read once and reused afterwards; user dictionaries go straight
        // to disk each time a handler is built.
        return d.isUserDictionary() ? loadFromDisk(d) : nonUserDictionaryCache.computeIfAbsent(d, FragmentDictionaryHandler::loadFromDisk);
    }

    private static List<Molecule> loadFromDisk(Dictionary d) {
        try {
            return d.loadMolecules().stream()
                    .map(DuplicateChecker::standardize)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to load dictionary: " + d.getInstalledFile().getAbsolutePath(), e);
            // Because computeIfAbsent stores whatever this returns, a failed non-user load is
            // cached as an empty list and never retried.
            return Collections.emptyList();
        }
    }

    public Optional<String> getName(Molecule mol) {
        Molecule fragment = DuplicateChecker.standardize(mol);

        for (List<Molecule> templateList : this.templates) {
            for (Molecule template : templateList) {
                try {
                    // Search order is dictionary order, then template order, and the first
                    // duplicate found wins; a comparison error on one template is logged and the
                    // scan continues.
                    if (DuplicateChecker.areDuplicates(fragment, template, false)) {
                        return Optional.of(template.getName());
                    }
                } catch (Exception e) {
                    logger.log(Level.FINER, "Search error", e);
                }
            }
        }

        return Optional.empty();
    }
}
