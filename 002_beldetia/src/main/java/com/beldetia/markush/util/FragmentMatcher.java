package com.beldetia.markush.util;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.search.SimpleSearcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Utility class for matching fragments.
 * <p>
 * Before searching, the following are replaced by pseudo atoms, so they only match their
 * counterparts:
 * <ul>
 * <li>attachment points (by attachment point order)</li>
 * <li>R-atoms without a defined R-group (by R-group id)</li>
 * </ul>
 */
public class FragmentMatcher {

    private static final Logger logger = Logger.getLogger(FragmentMatcher.class.getName());
    private static final String ATTACHMENT_POINT_ALIAS_STRING = "#attachment_point%d#";
    private static final String RATOM_ALIAS_STRING = "#ratom%d#";
    /**
     * These options and the enumerator factory are shared by every search and enumeration in this
     * class.
     */
    private static final MolSearchOptions searchOptions = new MolSearchOptions(4);
    private static final MarkushEnumeratorFactory enumeratorFactory;

    static {
        searchOptions.setHomologyNarrowTranslation(HomologyTranslationOption.ALL);

        enumeratorFactory = new MarkushEnumeratorFactory();
        // Targets are enumerated with homology groups expanded, so each enumerated structure must
        // be matched on its own.
        enumeratorFactory.setEnumerateHomology(true);
    }

    public static enum SearchExceptionStrategy {
        /**
         * Any {@link SearchException} will be interpreted as if a match has been found.
         */
        CONSIDER_MATCHING,
        /**
         * Any {@link SearchException} will be interpreted as if no match has been found.
         */
        CONSIDER_NON_MATCHING,
        /**
         * Any {@link SearchException} will be wrapped into a {@link RuntimeException} and thrown.
         */
        THROW_RUNTIME_EXCEPTION,
    }

    public static boolean areMatching(Collection<Molecule> queries, Collection<Molecule> targets) {
        return areMatching(queries, targets, true, SearchExceptionStrategy.CONSIDER_MATCHING);
    }

    public static boolean areMatching(Collection<Molecule> queries, Collection<Molecule> targets, boolean clone) {
        return areMatching(queries, targets, clone, SearchExceptionStrategy.CONSIDER_MATCHING);
    }

    /**
     * Checks whether each enumerated molecule of {@code targets} is matched by at least one of {@code queries}.
     *
     * @param queries  query molecules
     * @param targets  target molecules
     * @param clone    if true, then works with cloned structures, so does not modify input, but is slower.
     * @param strategy what to do in case of {@link SearchException}
     *
     * @return true, if every enumerated target is matched by at least one query
     */
    public static boolean areMatching(Collection<Molecule> queries, Collection<Molecule> targets, boolean clone,
            SearchExceptionStrategy strategy) {
        return areMatching(new CachedQuery(queries, clone), new CachedTarget(targets, clone), strategy);
    }

    /**
     * Checks whether each molecule of {@code target} is matched by at least one of {@code query}.
     *
     * @param query    cached queries
     * @param target   cached targets
     * @param strategy what to do in case of {@link SearchException}
     *
     * @return true, if every target is matched by at least one query
     */
    public static boolean areMatching(CachedQuery query, CachedTarget target, SearchExceptionStrategy strategy) {
        // Every target needs at least one matching query. No targets gives true; targets but no
        // queries gives false.
        return target.stream()
                .allMatch(t -> query.stream().anyMatch(s -> isMatching(s, t, strategy)));
    }


    /**
     * The cached searcher is reused. Only the target changes between calls; the prepared query
     * stays.
     */
    private static boolean isMatching(SimpleSearcher searcher, Molecule target, SearchExceptionStrategy strategy) {
        try {
            searcher.setTarget(target);
            return searcher.isMatching();
        } catch (SearchException e) {
            switch (strategy) {
                case CONSIDER_MATCHING:
                    // Both non-throwing strategies log the exception at SEVERE before returning
                    // their assumed result.
                    logger.log(Level.SEVERE, e.getMessage(), e);
                    return true;
                case CONSIDER_NON_MATCHING:
                    logger.log(Level.SEVERE, e.getMessage(), e);
                    return false;
                default:
                    throw new RuntimeException(e);
            }
        }
    }

    /**
     * @param molecule the molecule to enumerate
     *
     * @return enumerations
     */
    public static List<Molecule> enumerate(Molecule molecule) {
        return Collections.list(enumeratorFactory.createEnumerator(molecule));
    }

    /**
     * @param molecule the molecule to enumerate
     * @param maxSize  maximum number of enumerated molecules
     *
     * @return enumerations
     */
    public static List<Molecule> enumerate(Molecule molecule, long maxSize) {
        return StreamUtils.of(enumeratorFactory.createEnumerator(molecule))
                .limit(maxSize)
                .collect(Collectors.toList());
    }

    /**
     * Creates a molecule which is suitable for searching against.
     *
     * @param molecule to convert
     *
     * @return molecule which is suitable for searching
     */
    private static Molecule prepareForMolSearch(Molecule molecule) {

        // Only root atoms are rewritten; atoms of R-group fragments are left as they are. The
        // given molecule is changed in place and returned.
        Molecule root = molecule instanceof RgMolecule ? ((RgMolecule) molecule).getRoot() : molecule;
        for (MolAtom atom : root.atoms()) {

            int atno = atom.getAtno();
            // attachment point
            if (atno == 138) {
                // The alias carries the attachment point order, so a query attachment point
                // matches only a target one with the same order.
                String alias = String.format(ATTACHMENT_POINT_ALIAS_STRING, atom.getRgroupAttachmentPointOrder());
                replaceAtomWithPseudo(atom, alias);
                continue;
            }

            // R-atom
            if (atno == MolAtom.RGROUP) {
                int rgroup = atom.getRgroup();
                // R-atoms with a defined R-group stay so that enumeration can expand them.
                // Undefined ones become pseudo atoms keyed by R-group id, as in "#ratom1#".
                if (!hasRgroup(molecule, rgroup)) {
                    replaceAtomWithPseudo(atom, String.format(RATOM_ALIAS_STRING, rgroup));
                }
            }
        }

        // make both query and target aromatic so that the aromatic form does not affect matching
        molecule.aromatize();

        return molecule;
    }

    private static void replaceAtomWithPseudo(MolAtom atom, String alias) {
        MolAtom replacement = new MolAtom(MolAtom.PSEUDO);
        replacement.setAliasstr(alias);
        atom.set(replacement);
    }

    private static boolean hasRgroup(Molecule molecule, int rgroup) {
        return molecule instanceof RgMolecule && ((RgMolecule) molecule).findRgroupIndex(rgroup) != -1;
    }

    /**
     * Holds the query molecules and one searcher per query, built lazily. It can be reused across
     * areMatching calls.
     */
    public static class CachedQuery {

        private final List<Molecule> molecules;
        private final List<SimpleSearcher> searchers;

        public CachedQuery(Collection<Molecule> molecules) {
            this(molecules, true);
        }

        public CachedQuery(Collection<Molecule> molecules, boolean clone) {
            // Without clone, prepareForMolSearch later rewrites the caller's query molecules in
            // place.
            this.molecules = clone ? MoleculeUtils.cloneMolecules(molecules) : ListUtils.copyOf(molecules);
            // There is one empty slot per query, filled on first use, so a query that is never
            // reached is never prepared.
            this.searchers = new ArrayList<>(Collections.nCopies(molecules.size(), null));
        }

        private SimpleSearcher getSearcher(int index) {
            SimpleSearcher searcher = searchers.get(index);
            if (searcher == null) {
                searcher = new BaseMolSearch(searchOptions);
                searcher.setQuery(prepareForMolSearch(molecules.get(index)));
                searchers.set(index, searcher);
            }
            return searcher;
        }

        Stream<SimpleSearcher> stream() {
            // Searchers are built on demand in index order, so anyMatch in areMatching stops
            // preparing queries after the first match.
            return IntStream.range(0, searchers.size()).mapToObj(this::getSearcher);
        }
    }

    public static class CachedTarget {

        private final List<Molecule> targets;

        public CachedTarget(Collection<Molecule> molecules) {
            this(molecules, true);
        }

        public CachedTarget(Collection<Molecule> molecules, boolean clone) {
            // Targets are prepared and fully enumerated at construction, so the list holds
            // enumerated structures rather than the inputs. Without clone, the caller's target
            // molecules are rewritten in place.
            this.targets = molecules.stream()
                    .map(mol -> clone ? mol.clone() : mol)
                    .map(FragmentMatcher::prepareForMolSearch)
                    .map(enumeratorFactory::createEnumerator)
                    .flatMap(StreamUtils::of)
                    .collect(Collectors.toList());
        }

        Stream<Molecule> stream() {
            return targets.stream();
        }
    }

}
