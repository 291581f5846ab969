package com.beldetia.markush.gui.util;

import beldetia.marvin.MolPrinter;
import beldetia.marvin.paint.constants.CoordinateBondOnMulticenterStyle;
import beldetia.marvin.paint.constants.CoordinateBondStyle;

/**
 * Factory to create {@link MolPrinter} with common options for Markush Suite.
 */
public class MolPrinterFactory {

    /**
     * This instance is shared, so callers must not change it. newInstance reads its values at the
     * time it is called.
     */
    private static final MolPrinter commonOptions;
    
    // Set common options
    static {
        commonOptions = new MolPrinter();
        commonOptions.setAtomSize(0.45);
        commonOptions.setWireThickness(0.08);
        commonOptions.setLigandOrderVisibility("off");
        commonOptions.setAtomPropertiesVisible(true);
        commonOptions.setValenceErrorVisible(false);
        commonOptions.setLonePairsVisible(false);
        commonOptions.setChiralitySupport(1);
        commonOptions.setEZLabelsVisible(false);
        commonOptions.setImplicitH("heteroterm");
    }

    /**
     * Returns the {@link MolPrinter} with common options used in MarkushSuite.
     * NOTE: This is shared, so do not modify it.
     * 
     * @return the {@link MolPrinter} with common options for Markush Suite
     */
    public static MolPrinter getCommonOptions() {
        return commonOptions;
    }

    /**
     * Create a new instance of {@link MolPrinter} with common options in Markush Suite.
     * 
     * @return a new {@link MolPrinter} instance
     */
    public static MolPrinter newInstance() {
        // Only these settings are copied from commonOptions. The coordinate bond styles are set
        // here and not on the shared instance, so getCommonOptions does not carry them.
        final MolPrinter molprinter = new MolPrinter();
        molprinter.setDispopts(commonOptions.getDispopts());
        molprinter.setDispoptsExt(commonOptions.getDispoptsExt());
        molprinter.setValenceErrorVisible(commonOptions.isValenceErrorvisible());
        molprinter.setAtomSize(commonOptions.getAtomSize());
        molprinter.setWireThickness(commonOptions.getWireThickness());
        molprinter.setCoordinateBondStyle(CoordinateBondStyle.ARROW.toString());
        molprinter.setCoordinateBondStyleAtMulticenter(CoordinateBondOnMulticenterStyle.HASHED.toString());
        return molprinter;
    }

}
