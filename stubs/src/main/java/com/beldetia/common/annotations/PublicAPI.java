// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.common.annotations;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public @interface PublicAPI  {
}
