// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.runner;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.fixers.StructureFixer;
import beldetia.struc.Molecule;
import beldetia.structurechecker.factory.CheckerFixerFactory;


public class AdvancedCheckerRunner implements CheckerRunner {
    protected Molecule molecule;
    public AdvancedCheckerRunner(beldetia.checkers.runner.configuration.reader.ConfigurationReader p0)  { throw new UnsupportedOperationException("not written yet"); }
    public AdvancedCheckerRunner(beldetia.checkers.runner.configuration.reader.ConfigurationReader p0, beldetia.structurechecker.factory.CheckerFixerFactory p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setIgnoreConfigurationErrors(boolean p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  void setMolecule(Molecule p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  Molecule getMolecule()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<beldetia.checkers.result.StructureCheckerResult> checkAndWait()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<beldetia.checkers.result.StructureCheckerResult> getResultList()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<beldetia.checkers.StructureChecker> getCheckerConfiguration()  { throw new UnsupportedOperationException("not written yet"); }
    public  List<beldetia.fixers.StructureFixer> getFixers(beldetia.checkers.result.StructureCheckerResult p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean fix(beldetia.checkers.result.StructureCheckerResult p0)  { throw new UnsupportedOperationException("not written yet"); }
    public  boolean fix()  { throw new UnsupportedOperationException("not written yet"); }
}
