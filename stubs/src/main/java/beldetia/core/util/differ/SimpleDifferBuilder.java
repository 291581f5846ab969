// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.core.util.differ;

public class SimpleDifferBuilder {
    public SimpleDifferBuilder() {
    }

    /** The differ never compares documents, so this changes nothing. */
    public SimpleDifferBuilder ignoreDocument(boolean ignore) {
        return this;
    }

    public Differ createDiffer() {
        return new Differ();
    }
}
