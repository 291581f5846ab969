package com.beldetia.markush.structurelist.model;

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
 * Class for calculating values of a column, based on the molecule in the row.
 */
public interface ColumnCalculator {

    /**
     * Shared by all calculators below. Failures are logged and turned into a fallback value, so
     * one bad molecule never aborts filling a column.
     */
    static final Logger logger = Logger.getLogger(ColumnCalculator.class.getName());

    /**
     * Calculates a value for a column, based on the molecule in the row it is
     * appended to.
     *
     * @param mol the molecule from which to calculate the value
     * @return the calculated value
     */
    public Object calculateValue(Molecule mol);

    /**
     * Retrieves the default name of the column whose values it is able to
     * calculate.
     *
     * @return the default name of the column
     */
    public String getDefaultColumnName();

    /**
     * Retrieves the {@link Class} that calculated values represent.
     *
     * @return the class that calculated values represent
     */
    public default Class<?> getRepresentedClass() {
        return String.class;
    }

    /**
     * Fallback returned by findColumnCalculator when no name matches. It yields "" for every
     * molecule. It is deliberately absent from CALCULATORS, so the lookup loop never calls its
     * throwing getDefaultColumnName.
     */
    static final ColumnCalculator DUMMY_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            return "";
        }

        @Override
        public String getDefaultColumnName() {
            // Anything that asks for a column name must not be given this calculator; for example,
            // the ColumnDescriptor(ColumnCalculator) constructor would throw here.
            throw new UnsupportedOperationException("Dummy calculator.");
        }
    };

    static final ColumnCalculator NAME_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            try {
                // An export failure becomes the text "N/A" instead of an exception. It is logged
                // only at FINEST, so it is silent under default logging levels.
                return MolExporter.exportToFormat(mol, "name:t");
            } catch (IOException ex) {
                logger.log(Level.FINEST, ex.getMessage(), ex);
                return "N/A";
            }
        }

        @Override
        public String getDefaultColumnName() {
            return "Name";
        }
    };

    static final ColumnCalculator IUPAC_NAME_CALCULATOR = new ColumnCalculator() {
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

    static final ColumnCalculator SMILES_CALCULATOR = new ColumnCalculator() {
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

    static final ColumnCalculator FORMULA_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            return mol.getFormula();
        }

        @Override
        public String getDefaultColumnName() {
            return "Formula";
        }
    };

    static final ColumnCalculator MASS_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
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

    static final ColumnCalculator LOGP_CALCULATOR = new ColumnCalculator() {
        // The return type is narrowed to Double, matching getRepresentedClass. A failed run
        // returns null, so cells of this column can be null.
        @Override
        public Double calculateValue(Molecule mol) {
            // A new plugin per call means no plugin state carries over from one molecule to the
            // next.
            logPPlugin plugin = new logPPlugin();
            plugin.setlogPMethod(LogPMethod.BELDETIA);

            try {
                plugin.setMolecule(mol);
                plugin.run();
            } catch (PluginException e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                // Null rather than "N/A" as the export calculators use, because the column
                // declares Double values.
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

    static final ColumnCalculator H_DONOR_CALCULATOR = new ColumnCalculator() {
        @Override
        public Integer calculateValue(Molecule mol) {
            // The donor and acceptor calculators each run their own plugin, so showing both
            // columns runs it twice per molecule.
            HBDAPlugin plugin = new HBDAPlugin();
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

    static final ColumnCalculator H_ACCEPTOR_CALCULATOR = new ColumnCalculator() {
        @Override
        public Object calculateValue(Molecule mol) {
            HBDAPlugin plugin = new HBDAPlugin();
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
     * Subset of CALCULATORS without the plain name, H donor/acceptor and logP columns.
     */
    static final ColumnCalculator[] DEFAULT_CALCULATORS = new ColumnCalculator[]{
        FORMULA_CALCULATOR,
        MASS_CALCULATOR,
        IUPAC_NAME_CALCULATOR,
        SMILES_CALCULATOR,};

    /**
     * Lookup registry; findColumnCalculator returns the first case-insensitive name match, so
     * names here must stay distinct ignoring case.
     */
    static final ColumnCalculator[] CALCULATORS = new ColumnCalculator[]{
        FORMULA_CALCULATOR,
        MASS_CALCULATOR,
        NAME_CALCULATOR,
        IUPAC_NAME_CALCULATOR,
        SMILES_CALCULATOR,
        H_DONOR_CALCULATOR,
        H_ACCEPTOR_CALCULATOR,
        LOGP_CALCULATOR};

    /**
     * Searches the registry for the column calculator associated with the
     * specified column name. Returns a dummy column calculator if no other
     * column calculator is found. Dummy calculator returns empty strings and
     * has no column name.
     *
     * @param colName the column name to search for
     * @return the column calculator for the column name
     */
    static ColumnCalculator findColumnCalculator(String colName) {
        // The match ignores case: "smiles" finds SMILES_CALCULATOR. A null colName matches nothing
        // and yields DUMMY_CALCULATOR.
        for (ColumnCalculator calc : CALCULATORS) {
            if (calc.getDefaultColumnName().equalsIgnoreCase(colName)) {
                return calc;
            }
        }

        return DUMMY_CALCULATOR;
    }
}
