package com.beldetia.markush.composer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.BehindLicenceCheck;
import com.beldetia.markush.monitoring.LoggerProgressMonitor;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/** Composing Markush structures from compounds, and checking the composer input. */
class MarkushComposerTest {

    private static final List<String> COMPOUNDS = List.of("Cc1ccccc1", "CCc1ccccc1", "Clc1ccccc1");

    private static List<Molecule> mols(List<String> smiles) throws Exception {
        List<Molecule> result = new ArrayList<>();
        for (String s : smiles) {
            result.add(MolImporter.importMol(s));
        }
        return result;
    }

    /** Unique SMILES, hydrogens implicit. */
    private static String canonical(String smiles) throws Exception {
        SmilesParser parser = new SmilesParser(SilentChemObjectBuilder.getInstance());
        return SmilesGenerator.unique().create(AtomContainerManipulator.suppressHydrogens(parser.parseSmiles(smiles)));
    }

    private static Set<String> canonical(List<String> smiles) throws Exception {
        Set<String> result = new HashSet<>();
        for (String s : smiles) {
            result.add(canonical(s));
        }
        return result;
    }

    private static Set<String> enumerate(RgMolecule markush) throws Exception {
        Set<String> result = new HashSet<>();
        MolEnumerator enumerator = new MarkushEnumeratorFactory().createEnumerator(markush);
        while (enumerator.hasMoreElements()) {
            result.add(canonical(MolExporter.exportToFormat(enumerator.nextElement(), "smiles")));
        }
        return result;
    }

    /** MarkushComposerMain as its constructor leaves it after the licence check. */
    private static MarkushComposerMain behindLicenceCheck(List<Molecule> molecules, Molecule scaffold) {
        MarkushComposerMain main = BehindLicenceCheck.allocate(MarkushComposerMain.class,
                "options", new MarkushComposerOptions(),
                "scaffold", scaffold,
                "standardizedScaffold", ComposerUtils.standardizeScaffold(scaffold),
                "inputMolecules", MoleculeUtils.cloneMolecules(molecules),
                "progressMonitor", new LoggerProgressMonitor());
        BehindLicenceCheck.set(main, "standardizerActions", BehindLicenceCheck.call(main, "initStandardizerActions"));
        BehindLicenceCheck.call(main, "initNextRgroupId");
        BehindLicenceCheck.set(main, "assignmentMap", new HashMap<>());
        return main;
    }

    @Test
    void composesOneMarkushThatEnumeratesExactlyTheCompounds() throws Exception {
        List<Molecule> compounds = mols(COMPOUNDS);
        MarkushComposer composer = new MarkushComposer();
        composer.setMolecules(compounds);
        composer.setOptions(new MarkushComposerOptions());
        composer.setScaffold(null);
        MarkushComposerException refused = assertThrows(MarkushComposerException.class, composer::run);
        assertInstanceOf(LicenseException.class, refused.getCause());
        assertThrows(IllegalStateException.class, composer::getPreferredResult);
        assertThrows(LicenseException.class, () -> new MarkushComposerMain(compounds, new MarkushComposerOptions()));

        List<String> phases = new ArrayList<>();
        Logger logger = Logger.getLogger(LoggerProgressMonitor.class.getName());
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) {
                if (record.getParameters() != null) {
                    phases.add((String) record.getParameters()[0]);
                }
            }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Level level = logger.getLevel();
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        MarkushComposerMain main = behindLicenceCheck(compounds, null);
        try {
            main.run();
        } finally {
            logger.removeHandler(handler);
            logger.setLevel(level);
        }

        List<RgMolecule> results = main.getResults();
        assertEquals(1, results.size());
        assertEquals(0, main.getBestResultIndex());
        RgMolecule markush = results.get(0);
        assertEquals(1, markush.getRgroupCount());
        assertEquals(3, markush.getRgroupMemberCount(0));
        assertEquals(canonical(COMPOUNDS), enumerate(markush));
        assertTrue(phases.contains("Markush Composer: Clustering molecules"), phases.toString());
        assertEquals("Markush Composer: Standardizing results", phases.get(phases.size() - 1));
    }

    @Test
    void scaffoldKeepsCompoundsWithoutItApartAndTheLargestResultIsBest() throws Exception {
        MarkushComposerMain main = behindLicenceCheck(mols(List.of("Clc1ccccc1", "Cc1ccccc1", "CCc1ccccc1")),
                MolImporter.importMol("Cc1ccccc1"));
        main.run();
        List<RgMolecule> results = main.getResults();
        assertEquals(2, results.size());
        RgMolecule best = results.get(main.getBestResultIndex());
        assertEquals(canonical(List.of("Cc1ccccc1", "CCc1ccccc1")), enumerate(best));
    }

    @Test
    void substituentsThatEachBridgeTheSameCoreAtomToAnotherAreSeparatePieces() throws Exception {
        String tricyclic = "C1%10%11CC(C%10)CC(C%11)C1";
        MarkushComposerMain main = behindLicenceCheck(mols(List.of(tricyclic, "CC1CCCCC1")),
                MolImporter.importMol("C1CCCCC1"));
        main.run();
        // Each CH2 from ring atom 1 to atom 3 or 5 is a piece of its own, so the compound is decomposed.
        RgMolecule result = main.getResults().get(1);
        assertEquals(1, result.getRgroupCount());
        assertEquals(Set.of(canonical(tricyclic)), enumerate(result));
    }

    @Test
    void inputCheckerSortsOutWhatTheComposerCannotTake() throws Exception {
        List<Molecule> input = mols(List.of("Cc1ccccc1", "Oc1ccccc1", "Cc1ccccc1.Cl", "CC1CCCCC1",
                "*c1ccccc1 |$_R1;;;;;;$|"));
        RgMolecule markush = new RgMolecule();
        markush.setRoot(MolImporter.importMol("*c1ccccc1 |$_R1;;;;;;$|"));
        markush.addRgroup(1, MolImporter.importMol("*C |$_AP1;$|"));
        input.add(markush);
        Molecule benzene = MolImporter.importMol("c1ccccc1");

        MarkushComposerInputChecker checker =
                new MarkushComposerInputChecker(input, new MarkushComposerOptions(), benzene, true);
        assertEquals(input.subList(0, 2), checker.check());
        assertEquals(input.subList(0, 2), checker.getValidStructures());
        assertEquals(List.of(input.get(2)), checker.getStructuresWithMultipleFragments());
        assertEquals(List.of(input.get(3)), checker.getStructuresNotMatchingTheScaffold());
        assertEquals(List.of(input.get(4), input.get(5)), checker.getStructuresWithUnsupportedFeatures());
        // Without a scaffold nothing is rejected for not matching it.
        checker = new MarkushComposerInputChecker(input, new MarkushComposerOptions());
        assertEquals(3, checker.check().size());

        MarkushComposerInputChecker.checkScaffold(benzene);
        for (Molecule scaffold : List.of(markush, MolImporter.importMol("c1ccccc1.C"),
                MolImporter.importMol("*c1ccccc1 |$halogen_p;;;;;;$|"))) {
            assertThrows(MarkushComposerException.class, () -> MarkushComposerInputChecker.checkScaffold(scaffold));
        }

        // The composer refuses bad input before it starts.
        MarkushComposer composer = new MarkushComposer();
        assertEquals("Empty input list.", assertThrows(MarkushComposerException.class, composer::run).getMessage());
        composer.setMolecules(input.subList(1, 3));
        assertEquals("Only one fragment is allowed in input molecules.",
                assertThrows(MarkushComposerException.class, composer::run).getMessage());
        composer.setMolecules(input.subList(0, 1));
        composer.setScaffold(MolImporter.importMol("c1ccncc1"));
        assertEquals("Not all molecules contains the predefined scaffold as substructure.",
                assertThrows(MarkushComposerException.class, composer::run).getMessage());
    }
}
