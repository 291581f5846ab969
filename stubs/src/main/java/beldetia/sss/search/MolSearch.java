// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

import beldetia.struc.Molecule;

public class MolSearch {
    private final BaseMolSearch search = new BaseMolSearch();

    public MolSearch() { }
    public void setQuery(Molecule query) { search.setQuery(query); }
    public void setTarget(Molecule target) { search.setTarget(target); }
    public boolean isMatching() throws SearchException { return search.isMatching(); }
    public void setSearchOptions(MolSearchOptions options) { search.setSearchOptions(options); }
}
