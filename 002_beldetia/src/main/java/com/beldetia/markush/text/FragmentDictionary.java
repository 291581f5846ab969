/*
 * Loads a list of named template molecules from a stream and gives a query molecule the name of
 * the first template it matches, trying templates in the order they were read. The search options
 * are set once in init, before any lookup. A single searcher is reused by every getName call,
 * which sets the query once and then swaps in each template as the target. Search failures are
 * logged and reported as a null name.
 */
package com.beldetia.markush.text;

import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentDictionary {

    private static final String DEFAULT_DICTIONARY = "dictionary.cxsmiles";

    private static final Logger logger = LoggerFactory.getLogger(FragmentDictionary.class);

    private List<Molecule> templates = new ArrayList<>();

    private MolSearch searcher = new MolSearch();

    /**
     * Reads the dictionary resource by a path relative to this class's package; try-with-resources
     * closes the stream once init has read it.
     */
    FragmentDictionary() throws IOException {
        try (InputStream input = FragmentDictionary.class.getResourceAsStream(DEFAULT_DICTIONARY)) {
            init(input);
        }
    }

    public FragmentDictionary(InputStream input) throws IOException {
        init(input);
    }

    /**
     * Search options are set before the templates are read, so every later lookup uses them; the
     * importer is closed in finally even when reading fails, and the IOException still reaches the
     * caller.
     */
    private void init(InputStream input) throws IOException {
        MolSearchOptions options = new MolSearchOptions(4);
        options.setUndefinedRAtom(1);
        searcher.setSearchOptions(options);

        MolImporter importer = new MolImporter(input);
        try {
            MoleculeIterator iterator = importer.getMoleculeIterator();
            while (iterator.hasNext()) {
                templates.add(iterator.next());
            }
        } finally {
            importer.close();
        }
    }

    /**
     * Returns null when no template matches or the query cannot be set; a SearchException on one
     * template is logged and the loop goes on to the next one.
     */
    public String getName(Molecule mol) {
        try {
            searcher.setQuery(mol);
            for (Molecule template : templates) {
                searcher.setTarget(template);
                try {
                    if (searcher.isMatching()) {
                        return template.getName();
                    }
                } catch (SearchException e) {
                    logger.info("Search error", e);
                }
            }
            return null;
        } catch (Exception e) {
            logger.info("Search error", e);
            return null;
        }
    }
}
