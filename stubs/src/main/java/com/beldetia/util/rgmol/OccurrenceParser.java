// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.util.rgmol;

/** R-group occurrence range, as {@link com.beldetia.search.util.rgmol.OccurrenceParser}. */
public class OccurrenceParser extends com.beldetia.search.util.rgmol.OccurrenceParser {
    public OccurrenceParser(String range) { super(range); }
}
