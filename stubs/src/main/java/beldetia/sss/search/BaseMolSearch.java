// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

import java.util.*;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.sss.MatchEngine;

/**
 * Substructure, full, full fragment and duplicate search. Outside duplicate search, a query RgMolecule with
 * R-groups stands for its R-group enumeration: a target matches when one enumerated query does.
 */
public class BaseMolSearch implements SimpleSearcher {
    private static final int MAX_ENUMERATED_QUERIES = 10000;

    private MolSearchOptions options = new MolSearchOptions(2);
    private Molecule query, target;
    private List<MatchEngine.Graph> queries;
    private MatchEngine.Graph targetGraph;
    private final List<SearchHit> hits = new ArrayList<>();
    private int limit, next;

    public BaseMolSearch() { }
    public BaseMolSearch(MolSearchOptions options) { this.options = options; }

    public void setSearchOptions(MolSearchOptions options) { this.options = options; reset(); }
    public void setQuery(Molecule query) { this.query = query; queries = null; reset(); }
    public void setTarget(Molecule target) { this.target = target; targetGraph = null; reset(); }

    private void reset() {
        hits.clear();
        limit = 0;
        next = 0;
    }

    public boolean isMatching() throws SearchException { return !search(1).isEmpty(); }

    /** The next hit, null when there are no more. */
    public SearchHit findNextHit() throws SearchException {
        if (next >= hits.size() && hits.size() == limit) {
            limit = Math.max(1, 2 * limit);
            List<SearchHit> found = search(limit);
            hits.clear();
            hits.addAll(found);
        }
        return next < hits.size() ? hits.get(next++) : null;
    }

    private List<SearchHit> search(int max) throws SearchException {
        if (queries == null) {
            queries = new ArrayList<>();
            // A duplicate search compares the query whole, R-groups included.
            (options.searchType == MatchEngine.DUPLICATE ? List.of(query) : enumerate(query))
                    .forEach(m -> queries.add(new MatchEngine.Graph(m)));
        }
        if (targetGraph == null) {
            targetGraph = new MatchEngine.Graph(target);
        }
        MatchEngine engine = new MatchEngine();
        engine.searchType = options.searchType;
        engine.undefinedRAtomAny = options.undefinedRAtom == 1;
        engine.homology = options.homology == HomologyTranslationOption.ALL;
        engine.comparators = options.comparators;
        if (options.timeoutMillis >= 0) {
            engine.deadline = System.nanoTime() + options.timeoutMillis * 1_000_000L;
        }
        List<SearchHit> result = new ArrayList<>();
        try {
            for (MatchEngine.Graph q : queries) {
                for (MolComparator c : options.comparators) {
                    c.query = q.mol;
                    c.target = target;
                }
                List<int[]> found = engine.search(q, targetGraph, max - result.size());
                for (int i = 0; i < found.size(); i++) {
                    result.add(engine.groups.isEmpty() ? new SearchHit(found.get(i)) : new SearchHit(engine.groups.get(i)));
                }
                if (result.size() >= max) {
                    break;
                }
            }
        } catch (MatchEngine.Timeout e) {
            throw new SearchException(e.getMessage());
        }
        return result;
    }

    private static List<Molecule> enumerate(Molecule query) {
        if (!(query instanceof RgMolecule) || ((RgMolecule) query).getRgroupCount() == 0) {
            return List.of(query);
        }
        List<Molecule> result = new ArrayList<>();
        MolEnumerator en = new MarkushEnumeratorFactory(0).createEnumerator(query);
        while (en.hasMoreElements() && result.size() < MAX_ENUMERATED_QUERIES) {
            result.add(en.nextElement());
        }
        return result;
    }
}
