// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.sss.search;

public class SearchException extends Exception {
    public SearchException(String message) { super(message); }
}
