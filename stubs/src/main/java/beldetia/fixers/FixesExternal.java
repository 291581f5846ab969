// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.fixers;

import java.lang.annotation.*;

/** The error codes (of ExternalStructureChecker results) the annotated fixer fixes. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FixesExternal {
    String[] value();
}
