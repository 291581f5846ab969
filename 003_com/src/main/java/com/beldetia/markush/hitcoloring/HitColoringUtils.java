/*
 * Gathers constants and helpers for hit coloring. It holds the table row backgrounds, the atom and
 * bond set numbers that mark unused and hit parts, and the setup of a molecule document that draws
 * hit atoms and bonds green, with thicker hit bonds.
 */
package com.beldetia.markush.hitcoloring;

import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;

public class HitColoringUtils
{
   public static final Color DEFAULT_BACKGROUND                = Color.WHITE;
   public static final Color HIT_BACKGROUND                    = new Color(208, 255, 224);
   public static final Color NON_HIT_BACKGROUND                = new Color(255, 224, 224);
   public static final Color SELECTED_DEFAULT_BACKGROUND       = new Color(192, 224, 255);
   public static final Color SELECTED_HIT_BACKGROUND           = new Color(160, 255, 160);
   public static final Color SELECTED_NON_HIT_BACKGROUND       = new Color(255, 160, 160);
   public static final Color RGROUP_DEFAULT_BACKGROUND         = new Color(244, 244, 240);
   public static final Color RGROUP_HIT_BACKGROUND             = HIT_BACKGROUND;
   public static final Color RGROUP_NON_HIT_BACKGROUND         = NON_HIT_BACKGROUND;
   
   /**
    * Set sequence numbers stored on atoms and bonds; isHitAtom, isHitBond and getHitAtomCount test
    * only for HIT_SET_SEQ, so any other number counts as not hit.
    */
   static final int UNUSED_SET_SEQ   = 1;
   static final int HIT_SET_SEQ      = 2;
   
   private static final Color HIT_COLOR        = new Color(0, 160, 0);
   private static final Color UNUSED_COLOR     = new Color(0, 0, 0);
   private static final double HIT_BOND_THICKNESS = 0.096;
   
   private HitColoringUtils()
   {
   }
   
   /**
    * Creates a document for mol that sets a color mode on both sets but assigns them no colors.
    */
   public static void createDocumentWithoutColoring(Molecule mol)
   {
      final MDocument doc = new MDocument(mol);
      doc.setAtomSetColorMode(UNUSED_SET_SEQ, 2);
      doc.setAtomSetColorMode(HIT_SET_SEQ, 2);
      doc.setBondSetColorMode(UNUSED_SET_SEQ, 2);
      doc.setBondSetColorMode(HIT_SET_SEQ, 2);      
   }
   
   /**
    * Creates a document for mol whose unused sets are drawn black and whose hit sets are green,
    * with hit bonds drawn at HIT_BOND_THICKNESS.
    */
   public static void createDocument(Molecule mol)
   {
      final MDocument doc = new MDocument(mol);
      
      doc.setAtomSetRGB(UNUSED_SET_SEQ, UNUSED_COLOR.getRGB());
      doc.setAtomSetRGB(HIT_SET_SEQ, HIT_COLOR.getRGB());
   
      doc.setBondSetRGB(UNUSED_SET_SEQ, UNUSED_COLOR.getRGB());
      doc.setBondSetRGB(HIT_SET_SEQ, HIT_COLOR.getRGB());
      doc.setBondSetThickness(HIT_SET_SEQ, HIT_BOND_THICKNESS);
   }

   public static boolean isHitAtom(MolAtom atom)
   {
      return atom.getSetSeq() == HIT_SET_SEQ;
   }

   public static boolean isHitBond(MolBond bond)
   {
      return bond.getSetSeq() == HIT_SET_SEQ;
   }

   /**
    * Counts atoms whose set sequence is HIT_SET_SEQ; a molecule with no atoms gives 0.
    */
   public static int getHitAtomCount(Molecule mol)
   {
      int count = 0;
      for (MolAtom atom : mol.getAtomArray())
      {
         if (atom.getSetSeq() == HIT_SET_SEQ)
         {
            count++;
         }
      }
      return count;
   }

}
