package com.beldetia.markush.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import beldetia.formats.MolImporter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Naming fragments from a dictionary of named templates. */
class FragmentDictionaryTest {

    private static String name(FragmentDictionary dictionary, String cxsmiles) throws Exception {
        return dictionary.getName(MolImporter.importMol(cxsmiles));
    }

    @Test
    void bundledDictionaryNamesWholeFragments() throws Exception {
        FragmentDictionary dictionary = new FragmentDictionary();
        assertEquals("methyl", name(dictionary, "*C |$_AP1;$|"));
        assertEquals("methoxy", name(dictionary, "*OC |$_AP1;;$|"));
        assertEquals("2-pyridyl", name(dictionary, "*c1ccccn1 |$_AP1;;;;;;$|"));
        // Kekulé and aromatic forms name alike.
        assertEquals("phenyl", name(dictionary, "*C1=CC=CC=C1 |$_AP1;;;;;;$|"));
        // No template for 3-pyridyl or isobutyl: neither is named after a template it is part of.
        assertNull(name(dictionary, "*c1cccnc1 |$_AP1;;;;;;$|"));
        assertNull(name(dictionary, "*CC(C)C |$_AP1;;;;$|"));
    }

    @Test
    void firstMatchingTemplateInFileOrderWins() throws Exception {
        String templates = "CC* |$;;_AP1$|\tfirst\nCC* |$;;_AP1$|\tsecond\n*CC* |$_AP1;;;_AP2$|\tethylene\n";
        FragmentDictionary dictionary = new FragmentDictionary(
                new ByteArrayInputStream(templates.getBytes(StandardCharsets.UTF_8)));
        assertEquals("first", name(dictionary, "*CC |$_AP1;;$|"));
        assertEquals("ethylene", name(dictionary, "*CC* |$_AP1;;;_AP2$|"));
        assertNull(name(dictionary, "*CCC |$_AP1;;;$|"));
    }
}
