// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.util;

public class HitColoringAndAlignmentOptions {
    private boolean coloringEnabled;

    public HitColoringAndAlignmentOptions() {
    }

    public void setColoringEnabled(boolean coloringEnabled) {
        this.coloringEnabled = coloringEnabled;
    }

    boolean isColoringEnabled() {
        return coloringEnabled;
    }
}
