package com.beldetia.markush.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.BehindLicenceCheck;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Finding a compound in a Markush structure (licence "Markush Search"). */
class MarkushMatcherTest {

    private static final String CHLORO = "*Cl |$_AP1;$|";
    private static final String BROMO = "*Br |$_AP1;$|";
    private static final String FLUORO = "*F |$_AP1;$|";
    private static final String ALKYL = "*[*] |$_AP1;alkyl_p$|";

    /** Cc1ccc(R1)cc1 with the given R1 members. */
    private static RgMolecule markush(String... members) throws Exception {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(MolImporter.importMol("Cc1ccc(*)cc1 |$;;;;;_R1;;$|"));
        for (String member : members) {
            markush.addRgroup(1, MolImporter.importMol(member));
        }
        return markush;
    }

    /** The constructor is refused; behind the check it sets the type, its field initializers the rest. */
    private static MarkushMatcher matcher(MarkushMatchingType type) {
        assertThrows(LicenseException.class, () -> new MarkushMatcher(type));
        return BehindLicenceCheck.allocate(MarkushMatcher.class, "matchingType", type,
                "ratomExpansionIdGenerator", new MarkushMatcherUtils.IdGenerator(), "timeLimit", 60_000_000_000L);
    }

    private static MarkushMatcher matcher(MarkushMatchingType type, Molecule markush, String compound)
            throws Exception {
        MarkushMatcher matcher = matcher(type);
        matcher.setMarkush(markush);
        matcher.setCompound(MolImporter.importMol(compound));
        return matcher;
    }

    private static Set<Integer> compoundAtoms(MarkushMatching matching) {
        Set<Integer> atoms = new TreeSet<>();
        Arrays.stream(matching.getHitInCompound().getGroupHit()).forEach(g -> Arrays.stream(g).forEach(atoms::add));
        return atoms;
    }

    @Test
    void findsCompoundInMarkush() throws Exception {
        MarkushMatcher matcher = matcher(MarkushMatchingType.FULL, markush(CHLORO, BROMO), "Cc1ccc(Cl)cc1");
        assertTrue(matcher.isMatching());
        MarkushMatching matching = matcher.find().orElseThrow();
        assertEquals(MarkushMatchingType.FULL, matching.getMatchingType());
        assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6, 7), compoundAtoms(matching));

        matcher = matcher(MarkushMatchingType.FULL, markush(FLUORO, BROMO), "Cc1ccc(Cl)cc1");
        assertFalse(matcher.isMatching());
        assertTrue(matcher.find().isEmpty());

        // a homology group stands for a whole substituent: alkyl holds ethyl and tert-butyl
        for (String compound : new String[] {"CCc1ccc(C)cc1", "CC(C)(C)c1ccc(C)cc1"}) {
            assertTrue(matcher(MarkushMatchingType.FULL, markush(ALKYL), compound).isMatching(), compound);
        }
    }

    @Test
    void substructureAndPartialMatching() throws Exception {
        RgMolecule markush = markush(CHLORO, BROMO);
        // an extra substituent: only a substructure of the compound is encoded
        String hydroxy = "Cc1ccc(Cl)c(O)c1";
        assertFalse(matcher(MarkushMatchingType.FULL, markush, hydroxy).isMatching());
        MarkushMatching matching = matcher(MarkushMatchingType.SUBSTRUCTURE, markush, hydroxy).find().orElseThrow();
        assertEquals(MarkushMatchingType.SUBSTRUCTURE, matching.getMatchingType());
        assertFalse(matcher(MarkushMatchingType.SUBSTRUCTURE, markush, "Cc1ccc(I)cc1").isMatching());

        // iodine is in no R1 member: the toluene part matches partially, the iodine (atom 5) stays out
        matching = matcher(MarkushMatchingType.PARTIAL, markush, "Cc1ccc(I)cc1").find().orElseThrow();
        assertEquals(MarkushMatchingType.PARTIAL, matching.getMatchingType());
        assertEquals(Set.of(0, 1, 2, 3, 4, 6, 7), compoundAtoms(matching));
        // a partial search that finds the whole compound reports a full matching
        matching = matcher(MarkushMatchingType.PARTIAL, markush, "Cc1ccc(Br)cc1").find().orElseThrow();
        assertEquals(MarkushMatchingType.FULL, matching.getMatchingType());
    }

    @Test
    void exceededTimeLimitTerminatesTheSearch() throws Exception {
        MarkushMatcher matcher = matcher(MarkushMatchingType.FULL, markush(CHLORO, BROMO), "Cc1ccc(Br)cc1");
        matcher.setTimeLimit(0);
        assertThrows(MarkushMatcherTerminatedException.class, matcher::find);
        // no limit: the same search runs to its end
        matcher.setTimeLimit(-1);
        assertTrue(matcher.isMatching());
    }

    @Test
    void refusesUnsupportedCompounds() throws Exception {
        MarkushMatcher matcher = matcher(MarkushMatchingType.FULL);
        assertThrows(IllegalArgumentException.class, () -> matcher.setCompound(markush(CHLORO)));
        assertThrows(IllegalArgumentException.class,
                () -> matcher.setCompound(MolImporter.importMol("Cc1ccc(*)cc1 |$;;;;;_R1;;$|")));
    }
}
