/*
 * Configures one shared MolPrinter once, in the static block, and hands it out either as it is or
 * as the template for new printers; newInstance copies part of its settings into a fresh
 * MolPrinter and adds coordinate bond styles of its own.
 */
package com.beldetia.markush.ijc.util;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;

/**
 * Creates common {@link MolPrinter} instances for data view of the structure.
 */
@Deprecated
public class MolPrinterFactory {

    /**
     * getCommonOptions returns this instance itself, so a caller that changes it also changes what
     * every later newInstance call copies.
     */
    private static final MolPrinter commonOptions = new MolPrinter();
    
    static {
        commonOptions.setAtomSize(0.45);
        commonOptions.setWireThickness(0.08);
        commonOptions.setLigandOrderVisibility("off");
        commonOptions.setAtomPropertiesVisible(true);
        commonOptions.setValenceErrorVisible(false);
        commonOptions.setLonePairsVisible(false);
        commonOptions.setChiralitySupport(2);
        commonOptions.setEZLabelsVisible(false);
        commonOptions.setImplicitH("heteroterm");
    }
    
    public static MolPrinter getCommonOptions() {
        return commonOptions;
    }
    
    public static MolPrinter newInstance() {
        MolPrinter printer = new MolPrinter();
        // Only the display option values, the valence-error flag, atom size and wire thickness are
        // copied; the coordinate bond styles below are set on new printers only, never on the
        // shared one.
        printer.setDispopts(commonOptions.getDispopts());
        printer.setDispoptsExt(commonOptions.getDispoptsExt());
        printer.setValenceErrorVisible(commonOptions.isValenceErrorvisible());
        printer.setAtomSize(commonOptions.getAtomSize());
        printer.setWireThickness(commonOptions.getWireThickness());
        printer.setCoordinateBondStyle(CoordinateBondStyle.ARROW.toString());
        printer.setCoordinateBondStyleAtMulticenter(CoordinateBondOnMulticenterStyle.HASHED.toString());
        return printer;
    }
}
