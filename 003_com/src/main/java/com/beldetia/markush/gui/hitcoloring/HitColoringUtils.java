/*
 * Provides row and R-group background colors, and colors a molecule's atoms and bonds by their set
 * sequence number. createDocument wraps a molecule in an MDocument that draws set 2 in green, with
 * thicker bonds, and set 1 in black. createDocumentWithoutColoring makes sets 0 to 2 all black.
 * isHitAtom, isHitBond and getHitAtomCount all test membership in set 2, and HitColoringController
 * uses isHitAtom when it excludes hydrogen hits.
 */
package com.beldetia.markush.gui.hitcoloring;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;

public class HitColoringUtils {

    public static final Color DEFAULT_BACKGROUND = Color.WHITE;
    public static final Color HIT_BACKGROUND = new Color(208, 255, 224);
    public static final Color NON_HIT_BACKGROUND = new Color(255, 224, 224);
    public static final Color SELECTED_DEFAULT_BACKGROUND = new Color(192, 224, 255);
    public static final Color SELECTED_HIT_BACKGROUND = new Color(160, 255, 160);
    public static final Color SELECTED_NON_HIT_BACKGROUND = new Color(255, 160, 160);
    public static final Color RGROUP_DEFAULT_BACKGROUND = new Color(244, 244, 240);
    public static final Color RGROUP_HIT_BACKGROUND = HIT_BACKGROUND;
    public static final Color RGROUP_NON_HIT_BACKGROUND = NON_HIT_BACKGROUND;

    /**
     * Atoms and bonds whose set sequence equals this value are treated as hits by every test in
     * this class.
     */
    static final int HIT_SET_SEQ = 2;

    static final int UNUSED_SET_SEQ = 1;

    private static final Color HIT_COLOR = new Color(0, 160, 0);
    private static final Color UNUSED_COLOR = new Color(0, 0, 0);
    private static final double HIT_BOND_THICKNESS = 0.128;

    private HitColoringUtils() {
    }

    public static void createDocument(Molecule mol) {
        MDocument doc = new MDocument(mol);
        // Only sets 1 and 2 get colors here. Set 2 bonds also get HIT_BOND_THICKNESS.
        doc.setAtomSetRGB(UNUSED_SET_SEQ, UNUSED_COLOR.getRGB());
        doc.setAtomSetRGB(HIT_SET_SEQ, HIT_COLOR.getRGB());
        doc.setBondSetRGB(UNUSED_SET_SEQ, UNUSED_COLOR.getRGB());
        doc.setBondSetRGB(HIT_SET_SEQ, HIT_COLOR.getRGB());
        doc.setBondSetThickness(HIT_SET_SEQ, HIT_BOND_THICKNESS);
    }

    /**
     * Gives sets 0, 1 and 2 the same black. Hit atoms therefore stay in set 2 for isHitAtom but
     * are no longer drawn differently.
     */
    public static void createDocumentWithoutColoring(Molecule mol) {
        MDocument doc = new MDocument(mol);
        doc.setAtomSetRGB(0, UNUSED_COLOR.getRGB());
        doc.setAtomSetRGB(1, UNUSED_COLOR.getRGB());
        doc.setAtomSetRGB(2, UNUSED_COLOR.getRGB());
        doc.setBondSetRGB(0, UNUSED_COLOR.getRGB());
        doc.setBondSetRGB(1, UNUSED_COLOR.getRGB());
        doc.setBondSetRGB(2, UNUSED_COLOR.getRGB());
    }

    public static boolean isHitAtom(MolAtom atom) {
        return atom.getSetSeq() == HIT_SET_SEQ;
    }

    public static boolean isHitBond(MolBond bond) {
        return bond.getSetSeq() == HIT_SET_SEQ;
    }

    /**
     * Counts atoms in set 2. It returns 0 for a molecule with no atoms.
     */
    public static int getHitAtomCount(Molecule mol) {
        int count = 0;
        for (MolAtom atom : mol.getAtomArray()) {
            if (atom.getSetSeq() == HIT_SET_SEQ) {
                ++count;
            }
        }
        return count;
    }
}
