// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.common.annotations;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface PublicAPI {
}
