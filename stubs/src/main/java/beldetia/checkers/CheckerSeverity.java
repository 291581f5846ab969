// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

public enum CheckerSeverity {
    ERROR, WARNING;
}
