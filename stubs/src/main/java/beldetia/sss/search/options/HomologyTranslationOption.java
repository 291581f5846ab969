// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search.options;

/** ALL: homology groups (alkyl, aryl, ...) of the query match whole substituents of the target. */
public enum HomologyTranslationOption {
    NONE, ALL;
}
