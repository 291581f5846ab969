// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.calculations;

public enum LogPMethod {
    BELDETIA;
}
