// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

import java.util.*;

/** View of a molecule's properties. */
public class MPropertyContainer {
    private final Map<String, Object> props;

    MPropertyContainer(Map<String, Object> props) { this.props = props; }

    /** The property, null if absent. */
    public MProp get(String key) {
        Object v = props.get(key);
        return v == null ? null : new MProp(v);
    }
}
