/*
 * Computes display values for structure-table cells from a Molecule. Each constant is an anonymous
 * implementation that pairs a value computation with a default column name and the class of its
 * values. Export-based calculators return "N/A" when the export throws IOException. Plugin-based
 * calculators create a fresh plugin per call, set the molecule, run it and read one result,
 * returning null on PluginException. findColumnCalculator maps a column name back to one of the
 * CALCULATORS entries, or to DUMMY_CALCULATOR when none matches.
 */
package com.beldetia.markush.gui.structures.model;

import beldetia.formats.MolExporter;
import beldetia.marvin.calculations.HBDAPlugin;
import beldetia.marvin.calculations.LogPMethod;
import beldetia.marvin.calculations.logPPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * Stateless utility interface to calculate structure table cell values.
 * </p>
 */
public interface ColumnCalculator {

    /**
     * Shared by every calculator. Export failures are logged at FINEST and plugin failures at
     * SEVERE, so only plugin failures show at default log levels.
     */
    static final Logger logger = Logger.getLogger(ColumnCalculator.class.getName());

    /**
     * Implementations return a String, Double or Integer matching getRepresentedClass; the
     * plugin-based ones return null when the plugin fails.
     */
    public Object calculateValue(Molecule mol);

    public String getDefaultColumnName();

    /**
     * Defaults to String, which suits the export and formula calculators; MASS and LOGP override
     * it with Double, and the hydrogen-bond counters with Integer.
     */
    public default Class<?> getRepresentedClass() {
        return String.class;
    }

    /**
     * Fallback from findColumnCalculator for unknown names: it yields an empty string for every
     * molecule but has no column name, so getDefaultColumnName throws. It is not in CALCULATORS,
     * so the lookup loop never calls that method on it.
     */
    static public ColumnCalculator DUMMY_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            return "";
        }

        @Override
        public String getDefaultColumnName() {
            throw new UnsupportedOperationException("Dummy calculator.");
        }
    };

    static public ColumnCalculator NAME_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            try {
                // Uses a different export format string from IUPAC_NAME_CALCULATOR, so the two
                // name columns can differ for the same molecule.
                return MolExporter.exportToFormat(mol, "name:t");
            } catch (IOException ex) {
                logger.log(Level.FINEST, ex.getMessage(), ex);
                // Returning a String keeps the cell consistent with the column's String class even
                // on failure.
                return "N/A";
            }
        }

        @Override
        public String getDefaultColumnName() {
            return "Name";
        }
    };

    static public ColumnCalculator IUPAC_NAME_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            try {
                return MolExporter.exportToFormat(mol, "name");
            } catch (IOException ex) {
                logger.log(Level.FINEST, ex.getMessage(), ex);
                return "N/A";
            }
        }

        @Override
        public String getDefaultColumnName() {
            return "IUPAC name";
        }
    };

    static public ColumnCalculator SMILES_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            try {
                return MolExporter.exportToFormat(mol, "smiles");
            } catch (IOException ex) {
                logger.log(Level.FINEST, ex.getMessage(), ex);
                return "N/A";
            }
        }

        @Override
        public String getDefaultColumnName() {
            return "SMILES";
        }
    };

    static public ColumnCalculator FORMULA_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            return mol.getFormula();
        }

        @Override
        public String getDefaultColumnName() {
            return "Formula";
        }
    };

    static public ColumnCalculator MASS_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            // The mass is boxed to Double, matching the Double returned by getRepresentedClass.
            return mol.getMass();
        }

        @Override
        public String getDefaultColumnName() {
            return "Mass";
        }

        @Override
        public Class<?> getRepresentedClass() {
            return Double.class;
        }
    };

    static public ColumnCalculator LOGP_CALCULATOR = new ColumnCalculator() {
        @Override
        public Double calculateValue(Molecule mol) {
            // A new plugin per call means no plugin state is shared between molecules or threads.
            // The method must be set before run, and the result is read only after run succeeds.
            final logPPlugin plugin = new logPPlugin();
            plugin.setlogPMethod(LogPMethod.BELDETIA);
            try {
                plugin.setMolecule(mol);
                plugin.run();
            } catch (PluginException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                // Callers must accept null in a Double column.
                return null;
            }
            return plugin.getlogPTrue();
        }

        @Override
        public String getDefaultColumnName() {
            return "logP";
        }

        @Override
        public Class<?> getRepresentedClass() {
            return Double.class;
        }
    };

    static public ColumnCalculator H_DONOR_CALCULATOR = new ColumnCalculator() {
        @Override
        public Integer calculateValue(Molecule mol) {
            final HBDAPlugin plugin = new HBDAPlugin();
            try {
                plugin.setMolecule(mol);
                plugin.run();
            } catch (PluginException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                return null;
            }
            return plugin.getDonorAtomCount();
        }

        @Override
        public String getDefaultColumnName() {
            return "H donors";
        }

        @Override
        public Class<?> getRepresentedClass() {
            return Integer.class;
        }
    };

    static public ColumnCalculator H_ACCEPTOR_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            // The donor and acceptor columns each run their own plugin, so showing both columns
            // computes the same analysis twice per molecule.
            final HBDAPlugin plugin = new HBDAPlugin();
            try {
                plugin.setMolecule(mol);
                plugin.run();
            } catch (PluginException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                return null;
            }
            return plugin.getAcceptorAtomCount();
        }

        @Override
        public String getDefaultColumnName() {
            return "H acceptors";
        }

        @Override
        public Class<?> getRepresentedClass() {
            return Integer.class;
        }
    };

    /**
     * Four of the calculators: formula, mass, IUPAC name and SMILES. It leaves out the plain name
     * column and all plugin-based columns.
     */
    static public ColumnCalculator[] DEFAULT_CALCULATORS = {
        FORMULA_CALCULATOR,
        MASS_CALCULATOR,
        IUPAC_NAME_CALCULATOR,
        SMILES_CALCULATOR
    };

    /**
     * The lookup table for findColumnCalculator; all eight named calculators appear once, and
     * their column names are distinct.
     */
    static public ColumnCalculator[] CALCULATORS = {
        FORMULA_CALCULATOR,
        MASS_CALCULATOR,
        NAME_CALCULATOR,
        IUPAC_NAME_CALCULATOR,
        SMILES_CALCULATOR,
        H_DONOR_CALCULATOR,
        H_ACCEPTOR_CALCULATOR,
        LOGP_CALCULATOR
    };

    /**
     * Compares without case against each default name, e.g. "smiles" returns SMILES_CALCULATOR,
     * while "Weight" or null returns DUMMY_CALCULATOR because equalsIgnoreCase(null) is false.
     */
    static public ColumnCalculator findColumnCalculator(String colName) {
        for (ColumnCalculator calc : CALCULATORS) {
            if (calc.getDefaultColumnName().equalsIgnoreCase(colName)) {
                return calc;
            }
        }
        return ColumnCalculator.DUMMY_CALCULATOR;
    }
}
