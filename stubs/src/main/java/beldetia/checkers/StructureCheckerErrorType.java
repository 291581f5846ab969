// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public class StructureCheckerErrorType  {
}
