package com.beldetia.markush.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** More general and more specific fragment suggestions. */
class ReplaceFragmentsSuggestionsProviderTest {

    private static List<Molecule> mols(String... cxsmiles) throws Exception {
        List<Molecule> mols = new java.util.ArrayList<>();
        for (String s : cxsmiles) {
            mols.add(MolImporter.importMol(s));
        }
        return mols;
    }

    /** The group names of one-group suggestions. */
    private static List<String> groups(List<Molecule> suggestions) {
        return suggestions.stream()
                .map(m -> m.atoms().stream().map(MolAtom::getAliasstr).filter(Objects::nonNull).findFirst().orElse(""))
                .collect(Collectors.toList());
    }

    @Test
    void suggestsGroupsMatchingAllFragments() throws Exception {
        assertEquals(List.of("Halogen", "AnyAtom", "AnyGroup", "UnknownGroup"), groups(ReplaceFragmentsSuggestionsProvider
                .provideMoreGeneralSuggestions(mols("*Cl |$_AP1;$|", "*Br |$_AP1;$|"))));
    }

    @Test
    void generalSuggestionsFollowTheFragmentsKind() throws Exception {
        assertEquals(List.of("Alkyl", "AnyGroup", "UnknownGroup"), groups(ReplaceFragmentsSuggestionsProvider
                .provideMoreGeneralSuggestions(mols("*C |$_AP1;$|", "*CC |$_AP1;;$|"))));
        assertEquals(List.of("Alkenyl", "AnyGroup", "UnknownGroup"), groups(ReplaceFragmentsSuggestionsProvider
                .provideMoreGeneralSuggestions(mols("*C=C |$_AP1;;$|"))));
        assertEquals(List.of("Carboaryl", "Aryl", "Carbocyclyl", "Cyclyl", "AnyGroup", "UnknownGroup"),
                groups(ReplaceFragmentsSuggestionsProvider.provideMoreGeneralSuggestions(
                        mols("*c1ccccc1 |$_AP1;;;;;;$|"))));
        assertEquals(List.of("Heteroaryl", "Aryl", "Heterocyclyl", "Cyclyl", "AnyGroup", "UnknownGroup"),
                groups(ReplaceFragmentsSuggestionsProvider.provideMoreGeneralSuggestions(
                        mols("*c1ccccn1 |$_AP1;;;;;;$|"))));
        assertEquals(List.of("HydroxyAlkyl", "HeteroSubstitutedAlkyl", "AnyGroup", "UnknownGroup"),
                groups(ReplaceFragmentsSuggestionsProvider.provideMoreGeneralSuggestions(mols("*CCO |$_AP1;;;$|"))));
        // an aromatic and an alicyclic ring: only the groups that cover both
        assertEquals(List.of("Carbocyclyl", "Cyclyl", "AnyGroup", "UnknownGroup"), groups(ReplaceFragmentsSuggestionsProvider
                .provideMoreGeneralSuggestions(mols("*c1ccccc1 |$_AP1;;;;;;$|", "*C1CCCC1 |$_AP1;;;;;$|"))));
    }

    @Test
    void suggestsMoreSpecificFragments() throws Exception {
        List<Molecule> specific = ReplaceFragmentsSuggestionsProvider.provideMoreSpecificSuggestions(
                MolImporter.importMol("** |$Halogen_p;_AP1$|"));
        List<String> formulas = specific.stream().map(Molecule::getFormula).sorted().collect(Collectors.toList());
        assertEquals(List.of("Br", "Cl", "F", "I"), formulas);
        // a fragment that enumerates to itself has no more specific form
        assertTrue(ReplaceFragmentsSuggestionsProvider.provideMoreSpecificSuggestions(
                MolImporter.importMol("*Cl |$_AP1;$|")).isEmpty());
    }
}
