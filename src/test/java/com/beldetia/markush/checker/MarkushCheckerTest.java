package com.beldetia.markush.checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.fixers.StructureFixer;
import beldetia.formats.MolImporter;
import beldetia.struc.RgMolecule;
import beldetia.structurechecker.factory.CheckerFixerFactory;

import com.beldetia.markush.model.BasicClaimsFragmentModel;
import com.beldetia.markush.model.ClaimHierarchyAdapter;
import com.beldetia.markush.model.ClaimId;
import com.beldetia.markush.util.ClaimUtils;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Checking the claims of a Markush and fixing what the checkers find. */
class MarkushCheckerTest {

    private static final CheckerFixerFactory FACTORY = MarkushCheckerFixerRegistry.getFactory();

    /** Scaffold R1-C6H4-R2; R1 = methyl, ethyl; R2 = amino, hydroxy. */
    private static BasicClaimsFragmentModel model() throws Exception {
        RgMolecule markush = new RgMolecule();
        markush.setRoot(MolImporter.importMol("*c1ccc(*)cc1 |$_R1;;;;;_R2;;$|"));
        markush.addRgroup(1, MolImporter.importMol("*C |$_AP1;$|"));
        markush.addRgroup(1, MolImporter.importMol("*CC |$_AP1;;$|"));
        markush.addRgroup(2, MolImporter.importMol("*N |$_AP1;$|"));
        markush.addRgroup(2, MolImporter.importMol("*O |$_AP1;$|"));
        return new BasicClaimsFragmentModel(markush);
    }

    private static MarkushCheckerResult check(String checker, RgMolecule markush) throws Exception {
        return (MarkushCheckerResult) FACTORY.createChecker(checker, Map.of()).check(markush);
    }

    private static void fix(StructureCheckerResult result) {
        List<StructureFixer> fixers = FACTORY.createFixers(result.getErrorType());
        assertEquals(1, fixers.size());
        assertTrue(fixers.get(0).fix(result));
    }

    @Test
    void fragmentsIncludedInNoClaimAreReportedAndRemoved() throws Exception {
        BasicClaimsFragmentModel model = model();
        ClaimId claim1 = model.createRootClaim();
        model.createClaim(claim1);
        // Both members of R1 and the hydroxy of R2 are excluded from every claim.
        ClaimUtils.exclude(model, claim1, model.getFragment(1, 0));
        ClaimUtils.exclude(model, claim1, model.getFragment(1, 1));
        ClaimUtils.exclude(model, claim1, model.getFragment(2, 1));
        RgMolecule markush = model.getMarkush();

        MarkushCheckerResult result = check("NowhereIncludedFragmentChecker", markush);
        assertEquals("3 fragments are excluded in all claims", result.getDescription());
        assertEquals(MarkushCheckerErrorType.NOWHERE_INCLUDED_FRAGMENT, result.getErrorType().getCode());
        assertEquals(2 + 3 + 2, result.getAtoms().size());

        fix(result);
        // R1 is left without members, and R2 keeps only the amino group.
        assertEquals(1, markush.getRgroupCount());
        assertEquals(2, markush.getRgroupId(0));
        assertEquals(1, markush.getRgroupMemberCount(0));
        assertNull(check("NowhereIncludedFragmentChecker", markush));
    }

    @Test
    void unmodifiedDependentClaimsAreReportedWithTheirIdsAndRemoved() throws Exception {
        BasicClaimsFragmentModel model = model();
        ClaimId claim1 = model.createRootClaim();
        ClaimId claim2 = model.createClaim(claim1);
        ClaimId claim3 = model.createClaim(claim1);
        ClaimUtils.exclude(model, claim3, model.getFragment(2, 1));
        RgMolecule markush = model.getMarkush();

        MarkushCheckerResult result = check("UnmodifiedDependentClaimChecker", markush);
        assertEquals(List.of(claim2), result.getClaimIds());
        fix(result);
        assertEquals(List.of(claim1, claim3), ClaimHierarchyAdapter.of(markush).getClaimIdList());
        assertNull(check("UnmodifiedDependentClaimChecker", markush));
    }

    @Test
    void claimCheckersReportTheirCases() throws Exception {
        BasicClaimsFragmentModel model = model();
        ClaimId claim1 = model.createRootClaim();
        ClaimId claim2 = model.createClaim(claim1);
        ClaimId claim3 = model.createClaim(claim2);
        ClaimId claim4 = model.createClaim(claim1);
        // Methyl: out of claim 2, back in claim 3 that refers to it. Amino and hydroxy: both out of claim 4.
        ClaimUtils.setExclusion(model.getFragment(1, 0), List.of(claim2));
        ClaimUtils.exclude(model, claim4, model.getFragment(2, 0));
        ClaimUtils.exclude(model, claim4, model.getFragment(2, 1));
        RgMolecule markush = model.getMarkush();

        MarkushCheckerResult reincluded = check("ReincludedFragmentChecker", markush);
        assertEquals("1 reincluded fragment", reincluded.getDescription());
        assertEquals(2, reincluded.getAtoms().size());
        MarkushCheckerResult moreGeneral = check("MoreGeneralDependentClaimChecker", markush);
        assertEquals(List.of(claim3), moreGeneral.getClaimIds());
        MarkushCheckerResult excludedUsed = check("ExcludedUsedRgroupChecker", markush);
        assertEquals(List.of(claim4), excludedUsed.getClaimIds());
        assertTrue(FACTORY.createFixers(excludedUsed.getErrorType()).isEmpty());

        assertNull(check("ReincludedFragmentChecker", model().getMarkush()));
        assertFalse(new RemoveNowhereIncludedFragmentsFixer().fix(
                FACTORY.createChecker("RingStrainErrorChecker", Map.of()).check(MolImporter.importMol("C1#CCCC1"))));
    }
}
