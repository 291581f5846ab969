// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckerInfo {
    String name() default "";
    String localMenuName() default "";
    String description() default "";
    String noErrorMessage() default "";
    String oneErrorMessage() default "";
    String moreErrorMessage() default "";
    CheckerSeverity severity() default CheckerSeverity.ERROR;
    String actionStringToken() default "";
    String helpText() default "";
}
