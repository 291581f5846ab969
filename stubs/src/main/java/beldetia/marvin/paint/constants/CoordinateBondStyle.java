// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.paint.constants;

public enum CoordinateBondStyle {
    ARROW;
}
