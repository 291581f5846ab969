// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: the sketch pane does no editing)
package beldetia.marvin.beans;

public class MolEditor {
    private final EditorContext context = new EditorContext();

    public EditorContext getContext() { return context; }
}
