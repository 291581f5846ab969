// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
// (plain stand-in: nothing can be selected, so there is nothing to unselect)
package beldetia.marvin.beans;

public class EditorContext {
    public void unselect() { }
}
