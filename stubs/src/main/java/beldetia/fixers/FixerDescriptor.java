// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.fixers;

public class FixerDescriptor {
    private final String name;
    private final String description;

    public FixerDescriptor(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
}
