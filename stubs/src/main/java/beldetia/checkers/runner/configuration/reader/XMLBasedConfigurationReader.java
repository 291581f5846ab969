// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.runner.configuration.reader;

import java.util.*;
import java.util.function.*;
import java.util.stream.*;
import java.io.*;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.StructureFixer;
import beldetia.structurechecker.factory.CheckerFixerFactory;


public class XMLBasedConfigurationReader implements ConfigurationReader {
    public XMLBasedConfigurationReader(InputStream p0)  { throw new UnsupportedOperationException("not written yet"); }
    public XMLBasedConfigurationReader(InputStream p0, beldetia.structurechecker.factory.CheckerFixerFactory p1)  { throw new UnsupportedOperationException("not written yet"); }
    public  List<beldetia.checkers.StructureChecker> getCheckerList()  { throw new UnsupportedOperationException("not written yet"); }
    public  Map<beldetia.checkers.StructureCheckerErrorType,beldetia.fixers.StructureFixer> getErrorTypeDefaultFixerMap()  { throw new UnsupportedOperationException("not written yet"); }
}
