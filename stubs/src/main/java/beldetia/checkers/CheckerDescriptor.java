// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

import com.beldetia.icons.Icons;

/** What a checker's @CheckerInfo says; a checker without one is named by its fallback name. */
public class CheckerDescriptor {
    private final String name;
    private final CheckerInfo info;

    public CheckerDescriptor(String fallbackName, CheckerInfo info) {
        this.name = info != null && !info.name().isEmpty() ? info.name() : fallbackName;
        this.info = info;
    }

    public static CheckerDescriptor of(Class<?> checkerClass) {
        return new CheckerDescriptor(checkerClass.getSimpleName(), checkerClass.getAnnotation(CheckerInfo.class));
    }

    public String getName() { return name; }
    public String getLocalMenuName() { return info != null && !info.localMenuName().isEmpty() ? info.localMenuName() : name; }
    public String getHelpText() { return info != null ? info.helpText() : ""; }
    public String getDescription() { return info != null ? info.description() : ""; }
    public javax.swing.Icon getIcon() { return Icons.getIcon("checker/" + getSeverity().name().toLowerCase() + "16.png"); }
    public CheckerSeverity getSeverity() { return info != null ? info.severity() : CheckerSeverity.ERROR; }

    /** "No errors" text for 0, else the count and the one/more message, e.g. "2 unmodified dependent claims". */
    public String getErrorMessage(int count) {
        if (info == null) {
            return count == 0 ? "No errors" : count + " " + name;
        }
        return count == 0 ? info.noErrorMessage() : count + " " + (count == 1 ? info.oneErrorMessage() : info.moreErrorMessage());
    }
}
