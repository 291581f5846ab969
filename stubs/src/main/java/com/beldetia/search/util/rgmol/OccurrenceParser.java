// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package com.beldetia.search.util.rgmol;

import java.util.*;
import java.util.function.IntPredicate;

/**
 * R-group occurrence range: comma separated items "n", "n-m", "&gt;n", "&lt;n", "&gt;=n", "&lt;=n"; an empty
 * text is the default "&gt;0".
 */
public class OccurrenceParser {
    private final List<IntPredicate> items = new ArrayList<>();

    public OccurrenceParser(String range) {
        String text = range == null || range.isBlank() ? ">0" : range;
        for (String raw : text.split(",")) {
            String s = raw.replace(" ", "");
            if (s.startsWith(">=")) {
                int n = Integer.parseInt(s.substring(2));
                items.add(x -> x >= n);
            } else if (s.startsWith("<=")) {
                int n = Integer.parseInt(s.substring(2));
                items.add(x -> x <= n);
            } else if (s.startsWith(">")) {
                int n = Integer.parseInt(s.substring(1));
                items.add(x -> x > n);
            } else if (s.startsWith("<")) {
                int n = Integer.parseInt(s.substring(1));
                items.add(x -> x < n);
            } else if (s.indexOf('-', 1) > 0) {
                int dash = s.indexOf('-', 1);
                int lo = Integer.parseInt(s.substring(0, dash)), hi = Integer.parseInt(s.substring(dash + 1));
                items.add(x -> x >= lo && x <= hi);
            } else if (!s.isEmpty()) {
                int n = Integer.parseInt(s);
                items.add(x -> x == n);
            }
        }
    }

    /** Whether the occurrence count is allowed. */
    public boolean test(int occurrence) { return items.stream().anyMatch(p -> p.test(occurrence)); }
}
