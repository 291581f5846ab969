// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.fixers;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FixerInfo {
    String name() default "";
    String description() default "";
    String actionStringToken() default "";
}
