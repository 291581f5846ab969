/*
 * Suggests replacement fragments for an R-group. For the more general direction, it classifies all
 * atoms of the given fragments as carbon, halogen, other element or ring, picks matching generic
 * group fragments, and keeps only those that FragmentMatcher reports as matching the specific
 * fragments. For the more specific direction, it asks FragmentMatcher to enumerate the general
 * fragment, with a cap of 15. The generic fragments are parsed from the string constants on every
 * call through load.
 */
package com.beldetia.markush.model;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.markush.util.FragmentMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ReplaceFragmentsSuggestionsProvider {

    private static final Logger logger = Logger.getLogger(ReplaceFragmentsSuggestionsProvider.class.getName());

    private static final int MAXIMUM_SUGGESTIONS = 15;
    private static final String HALOGEN_FRAGMENT = "** |$Halogen_p;_AP1$|";
    private static final String ALKYL_FRAGMENT = "** |$Alkyl_p;_AP1$|";
    private static final String ALKENYL_FRAGMENT = "** |$Alkenyl_p;_AP1$|";
    private static final String ALKYNYL_FRAGMENT = "** |$Alkynyl_p;_AP1$|";
    private static final String HALO_ALKYL_FRAGMENT = "** |$HaloAlkyl_p;_AP1$|";
    private static final String HYDROXY_ALKYL_FRAGMENT = "** |$HydroxyAlkyl_p;_AP1$|";
    private static final String HETERO_SUBSTITUTED_ALKYL_FRAGMENT = "** |$HeteroSubstitutedAlkyl_p;_AP1$|";
    private static final String ANY_ATOM_FRAGMENT = "** |$AnyAtom_p;_AP1$|";
    private static final String ANY_GROUP_FRAGMENT = "** |$AnyGroup_p;_AP1$|";
    private static final String UNKNOWN_FRAGMENT = "** |$UnknownGroup_p;_AP1$|";
    private static final String CYCLYL_FRAGMENT = "** |$Cyclyl_p;_AP1$|";
    private static final String CARBO_CYCLYL_FRAGMENT = "** |$Carbocyclyl_p;_AP1$|";
    private static final String HETERO_CYCLYL_FRAGMENT = "** |$Heterocyclyl_p;_AP1$|";
    private static final String ARYL_FRAGMENT = "** |$Aryl_p;_AP1$|";
    private static final String CARBO_ARYL_FRAGMENT = "** |$Carboaryl_p;_AP1$|";
    private static final String HETERO_ARYL_FRAGMENT = "** |$Heteroaryl_p;_AP1$|";
    private static final String CARBO_ALICYCLYL_FRAGMENT = "** |$Carboalicyclyl_p;_AP1$|";
    private static final String HETERO_ALICYCLYL_FRAGMENT = "** |$Heteroalicyclyl_p;_AP1$|";

    public static List<Molecule> provideMoreGeneralSuggestions(List<Molecule> specific) {
        // Atomic numbers are pooled across all the given fragments, so the classification
        // describes the whole list rather than each fragment.
        int[] atnos = specific.stream()
                .map(MoleculeGraph::atoms)
                .flatMap(Collection::stream)
                .mapToInt(MolAtom::getAtno)
                .toArray();

        // 6: carbon, 118: highest real element atomic number
        boolean containsCarbon = Arrays.stream(atnos).anyMatch(i -> i == 6);
        boolean containsHalogen = Arrays.stream(atnos).anyMatch(ReplaceFragmentsSuggestionsProvider::isHalogen);
        // Hydrogen, carbon, the halogens and any number above 118 or below 2 are excluded, so only
        // other real elements count as non-halogen heteroatoms.
        boolean containsNonHalogenHetero = Arrays.stream(atnos)
                .anyMatch(i -> i > 1 && i != 6 && i <= 118 && !isHalogen(i));
        boolean containsRing = specific.stream().anyMatch(ReplaceFragmentsSuggestionsProvider::containsRing);

        List<Molecule> possibleSuggestions =
                getPossibleMoreGeneralSuggestions(containsCarbon, containsHalogen, containsNonHalogenHetero, containsRing);

        // A candidate is kept only if FragmentMatcher.areMatching accepts it, as a singleton,
        // against the whole specific list. The result therefore keeps the candidate order and may
        // be empty.
        return possibleSuggestions.stream()
                .filter(mol -> FragmentMatcher.areMatching(Collections.singleton(mol), specific))
                .collect(Collectors.toList());
    }

    private static List<Molecule> getPossibleMoreGeneralSuggestions(boolean containsCarbon,
                                                                    boolean containsHalogen,
                                                                    boolean containsNonHalogenHetero,
                                                                    boolean containsRing) {
        boolean containsHetero = containsHalogen || containsNonHalogenHetero;
        List<Molecule> result = new ArrayList<>();

        // The branches are checked in order, so any ring sends the input to the ring branch,
        // whatever its atoms. For example, a ring containing nitrogen gives Heteroaryl,
        // Heteroalicyclyl, Aryl, Heterocyclyl and Cyclyl.
        if(containsRing) {
            result.add(load(containsHetero ? HETERO_ARYL_FRAGMENT : CARBO_ARYL_FRAGMENT));
            result.add(load(containsHetero ? HETERO_ALICYCLYL_FRAGMENT : CARBO_ALICYCLYL_FRAGMENT));
            result.add(load(ARYL_FRAGMENT));
            result.add(load(containsHetero ? HETERO_CYCLYL_FRAGMENT : CARBO_CYCLYL_FRAGMENT));
            result.add(load(CYCLYL_FRAGMENT));
        } else if (containsCarbon && !containsHetero) {
            result.add(load(ALKYL_FRAGMENT));
            result.add(load(ALKENYL_FRAGMENT));
            result.add(load(ALKYNYL_FRAGMENT));
        } else if (containsHalogen && !containsCarbon && !containsNonHalogenHetero) {
            result.add(load(HALOGEN_FRAGMENT));
            result.add(load(ANY_ATOM_FRAGMENT));
        } else {
            result.add(load(HALO_ALKYL_FRAGMENT));
            result.add(load(HYDROXY_ALKYL_FRAGMENT));
            result.add(load(HETERO_SUBSTITUTED_ALKYL_FRAGMENT));
            result.add(load(ANY_ATOM_FRAGMENT));
        }

        // AnyGroup and UnknownGroup are appended last in every case, as the most general
        // candidates.
        result.add(load(ANY_GROUP_FRAGMENT));
        result.add(load(UNKNOWN_FRAGMENT));

        // Fragments that failed to parse come back as null and are dropped here, so the list can
        // be shorter than planned.
        result.removeIf(Objects::isNull);
        return result;
    }

    public static List<Molecule> provideMoreSpecificSuggestions(Molecule general) {
        List<Molecule> suggestions = FragmentMatcher.enumerate(general, MAXIMUM_SUGGESTIONS);

        // A single enumerated result is reported as no suggestions. Any other size is returned
        // unchanged.
        return suggestions.size() == 1 ? Collections.emptyList() : suggestions;
    }

    private static Molecule load(String input) {
        try {
            // Only MolFormatException is caught and turned into null. Any other exception from the
            // importer propagates to the caller.
            return MolImporter.importMol(input);

        } catch (MolFormatException e) {
            logger.log(Level.SEVERE, "Could not load " + input, e.getMessage());

            return null;
        }
    }

    // F, Cl, Br, I
    private static boolean isHalogen(int atno) {
        return atno == 9 || atno == 17 || atno == 35 || atno == 53;
    }

    /*
     * A fragment with at least as many bonds as atoms contains a ring.
     */
    private static boolean containsRing(Molecule fragment) {
        // For example, a six-atom ring with six bonds counts as a ring, while a three-atom chain
        // with two bonds does not.
        return fragment.getBondCount() >= fragment.getAtomCount();
    }
}
