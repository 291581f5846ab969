/*
 * Tests claim handling on a small Markush. BasicClaimsFragmentModel creates, renumbers and removes
 * claims, and ClaimUtils excludes or includes R-group members per claim. InclusionValidator turns
 * an inclusion pattern into messages, and ClaimHierarchyAdapter edits the claims kept on a
 * molecule. Fragments are addressed by R-group id and member index through getFragment(1, i),
 * while the RgMolecule accessors take R-group index 0. Exclusions carry down to new child claims
 * and inclusions carry up to ancestors, and claims survive an mrv round trip.
 */
package com.beldetia.markush.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.util.ClaimUtils;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Managing a claim hierarchy and the inclusion of fragments in claims. */
class ClaimsFragmentModelTest {

    /** Benzene with R1 = methyl, ethyl, chloro. */
    private static RgMolecule markush() throws Exception {
        // Member atom counts include the attachment atom: methyl has 2, ethyl 3 and chloro 2.
        RgMolecule markush = new RgMolecule();
        markush.setRoot(MolImporter.importMol("*c1ccccc1 |$_R1;;;;;;$|"));
        markush.addRgroup(1, MolImporter.importMol("*C |$_AP1;$|"));
        markush.addRgroup(1, MolImporter.importMol("*CC |$_AP1;;$|"));
        markush.addRgroup(1, MolImporter.importMol("*Cl |$_AP1;$|"));
        return markush;
    }

    @Test
    void dependentClaimNarrowsTheMarkushAndTheHierarchyTravelsWithIt() throws Exception {
        BasicClaimsFragmentModel model = new BasicClaimsFragmentModel(markush());
        ClaimId root = model.createRootClaim();
        ClaimId dependent = model.createClaim(root);
        // getFragment(1, 2) is the third R1 member, chloro, and exclude reports true for it here.
        assertTrue(ClaimUtils.exclude(model, dependent, model.getFragment(1, 2)));

        assertEquals(List.of(root, dependent), model.getClaimIdList());
        assertEquals(root, model.getParentClaim(dependent));
        // The root claim keeps all three members, while the dependent claim keeps two.
        assertEquals(3, model.getIncludedMarkush(root).getRgroupMemberCount(0));
        RgMolecule narrowed = model.getIncludedMarkush(dependent);
        assertEquals(2, narrowed.getRgroupMemberCount(0));
        // methyl and ethyl stay, chloro is gone
        assertEquals(List.of(2, 3), List.of(narrowed.getRgroupMember(0, 0).getAtomCount(),
                narrowed.getRgroupMember(0, 1).getAtomCount()));
        // After the exclusion only the root claim still includes chloro.
        assertEquals(Set.of(root), Set.copyOf(model.getFragmentInclusion(1, 2)));

        // The hierarchy and the exclusions survive the export and a new model read from it.
        Molecule saved = MolImporter.importMol(MolExporter.exportToFormat(model.getMarkush(), "mrv"), "mrv");
        // After the mrv round trip, the reread model finds both claims, and claim 2 again has two
        // members.
        BasicClaimsFragmentModel reread = new BasicClaimsFragmentModel(saved);
        assertEquals(2, reread.getClaimCount());
        assertEquals(2, reread.getIncludedMarkush(reread.getClaimId(2)).getRgroupMemberCount(0));
        assertNull(ClaimUtils.getClaimHierarchyProperty(reread.getScaffold()));
    }

    @Test
    void creatingRemovingAndRenumberingClaims() throws Exception {
        BasicClaimsFragmentModel model = new BasicClaimsFragmentModel(markush());
        ClaimId c1 = model.createRootClaim();
        ClaimId c2 = model.createClaim(c1);
        // Methyl, member 0, is excluded in c2 before c3 is created under it.
        ClaimUtils.exclude(model, c2, model.getFragment(1, 0));
        // A child takes over the exclusions of its parent.
        ClaimId c3 = model.createClaim(c2);
        assertFalse(ClaimUtils.isIncluded(model.getFragment(1, 0), c3));
        ClaimId c4 = model.createClaim(c1);
        assertEquals(List.of(c1, c2, c3, c4), model.getClaimIdList());

        // List order follows claim numbering: c4 renumbered to 2 comes right after c1, and c2 and
        // c3 move back one place.
        model.renumberClaim(c4, 2);
        assertEquals(List.of(c1, c4, c2, c3), model.getClaimIdList());
        assertThrows(IllegalArgumentException.class, () -> model.renumberClaim(c3, 2));

        // Removing a claim removes its dependent claims and the exclusions that name them.
        model.removeClaim(c2);
        // c3 depends on c2 and is removed with it. Methyl's exclusion named c2, so that exclusion
        // becomes empty.
        assertEquals(List.of(c1, c4), model.getClaimIdList());
        assertTrue(ClaimUtils.getExclusion(model.getFragment(1, 0)).isEmpty());

        // Including a fragment in a claim includes it in the claim's ancestors too.
        ClaimId c5 = model.createClaim(c4);
        // Excluding ethyl, member 1, in the root c1 leaves it in no claim. Including it in c5 then
        // includes it again in c5's chain, c4 and c1.
        ClaimUtils.exclude(model, c1, model.getFragment(1, 1));
        assertEquals(Set.of(), Set.copyOf(model.getFragmentInclusion(1, 1)));
        ClaimUtils.include(model, c5, model.getFragment(1, 1));
        assertEquals(Set.of(c1, c4, c5), Set.copyOf(model.getFragmentInclusion(1, 1)));
    }

    @Test
    void inclusionValidatorReportsReinclusionAndExclusionFromAllClaims() throws Exception {
        BasicClaimsFragmentModel model = new BasicClaimsFragmentModel(markush());
        ClaimId c1 = model.createRootClaim();
        ClaimId c2 = model.createClaim(c1);
        ClaimId c3 = model.createClaim(c2);

        // c3 depends on c2, which depends on c1. An inclusion in only c1 and c2 gives no error. An
        // inclusion in c1 and c3 skips c2, so the fragment is excluded there and included again
        // below, which the message reports.
        assertEquals(List.of(), InclusionValidator.getErrors(model, true, List.of(c1, c2)));
        assertEquals(List.of("The fragment is included in Claim 1, excluded in Claim 2 (which depends on Claim 1) "
                + "then included again in Claim 3 (which depends on Claim 2)."),
                InclusionValidator.getErrors(model, true, List.of(c1, c3)));
        assertTrue(InclusionValidator.isReincluded(model, false, List.of(c2)));
        assertEquals(List.of("The fragment is excluded in all claims."),
                InclusionValidator.getErrors(model, false, List.of(c1, c2, c3)));
        // A model with no claims and an empty claim list does not count as excluded in all claims.
        assertFalse(InclusionValidator.isExcludedInAllClaims(new BasicClaimsFragmentModel(markush()), true, List.of()));
    }

    @Test
    void adapterEditsTheClaimsStoredInTheMoleculeItself() throws Exception {
        BasicClaimsFragmentModel model = new BasicClaimsFragmentModel(markush());
        ClaimId c1 = model.createRootClaim();
        ClaimUtils.exclude(model, model.createClaim(c1), model.getFragment(1, 2));
        // The molecule from getMarkush carries the claims, and the adapter below works on that
        // same molecule.
        RgMolecule saved = model.getMarkush();

        ClaimHierarchyAdapter adapter = ClaimHierarchyAdapter.of(saved);
        assertEquals(2, adapter.getClaimCount());
        assertEquals(2, adapter.getIncludedMarkush(adapter.getClaimId(2)).getRgroupMemberCount(0));
        // A claim added under claim 2 takes over its exclusion of chloro. A fresh model built from
        // the same molecule then sees three claims, so the adapter wrote into the molecule.
        ClaimId added = adapter.createClaim(adapter.getClaimId(2));
        assertFalse(ClaimUtils.isIncluded(saved.getRgroupMember(0, 2), added));
        assertEquals(3, new BasicClaimsFragmentModel(saved).getClaimCount());

        // Removing claim 2 also removes the claim made under it, leaving one claim, and clears
        // chloro's exclusion.
        adapter.removeClaim(adapter.getClaimId(2));
        assertEquals(1, ClaimHierarchyAdapter.of(saved).getClaimCount());
        assertFalse(ClaimUtils.hasExclusion(saved.getRgroupMember(0, 2)));
        assertThrows(UnsupportedOperationException.class, () -> adapter.removeRgroup(1));

        // On a molecule without R-groups the adapter still creates a root claim, whose included
        // Markush has the 6-atom root.
        ClaimHierarchyAdapter plain = ClaimHierarchyAdapter.of(MolImporter.importMol("c1ccccc1"));
        assertEquals(0, plain.getRgroupCount());
        assertEquals(6, plain.getIncludedMarkush(plain.createRootClaim()).getRoot().getAtomCount());
        assertThrows(NullPointerException.class, () -> ClaimHierarchyAdapter.of(null));
    }
}
