// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc.sgroup;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.struc.Sgroup;


public class MultipleSgroup extends beldetia.struc.Sgroup {
}
