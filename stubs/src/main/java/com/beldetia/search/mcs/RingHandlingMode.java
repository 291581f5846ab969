// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.mcs;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;



public enum RingHandlingMode  {
    MATCH_RING_BONDS, KEEP_RINGS;
}
