// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.checkers.runner.configuration.reader;

import java.io.IOException;
import java.io.InputStream;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import beldetia.checkers.InvalidChecker;
import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.fixers.FixesExternal;
import beldetia.fixers.StructureFixer;
import beldetia.structurechecker.factory.CheckerFixerFactory;

/**
 * Reads a checker configuration:
 * <pre>
 * &lt;ConfigurationList&gt;
 *   &lt;Checker class="com.example.MyChecker"/&gt;
 *   &lt;Checker name="RingStrainErrorChecker" transDoubleBond="false"/&gt;
 *   &lt;Fixer class="com.example.MyFixer"/&gt;
 *   &lt;Fixer name="MyFixer" errorType="MY_ERROR"/&gt;
 * &lt;/ConfigurationList&gt;
 * </pre>
 * A Checker or Fixer names its class by {@code class} (class name) or {@code name} (a name
 * registered in the factory, else a class name). A Checker's other attributes are its parameters,
 * given to its (Map&lt;String,String&gt;) constructor if it has one. A checker that cannot be made
 * becomes an {@link InvalidChecker}. A Fixer becomes the default fixer of the error types in its
 * {@code errorType} attribute (comma separated) or else of its {@link FixesExternal} codes; the
 * first Fixer for a type wins. A null stream is an empty configuration.
 */
public class XMLBasedConfigurationReader implements ConfigurationReader {
    private final List<StructureChecker> checkers = new ArrayList<>();
    private final Map<StructureCheckerErrorType, StructureFixer> fixers = new LinkedHashMap<>();

    public XMLBasedConfigurationReader(InputStream in) {
        this(in, CheckerFixerFactory.getInstance());
    }

    public XMLBasedConfigurationReader(InputStream in, CheckerFixerFactory factory) {
        if (in == null) {
            return;
        }
        Element root;
        try (InputStream stream = in) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Cannot read checker configuration", e);
        }
        NodeList checkerElements = root.getElementsByTagName("Checker");
        for (int i = 0; i < checkerElements.getLength(); i++) {
            Element e = (Element) checkerElements.item(i);
            String ref = reference(e);
            Map<String, String> params = new LinkedHashMap<>();
            NamedNodeMap attrs = e.getAttributes();
            for (int j = 0; j < attrs.getLength(); j++) {
                String key = attrs.item(j).getNodeName();
                if (!key.equals("class") && !key.equals("name")) {
                    params.put(key, attrs.item(j).getNodeValue());
                }
            }
            try {
                checkers.add(factory.createChecker(ref, params));
            } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
                checkers.add(new InvalidChecker(ref, ex.toString()));
            }
        }
        NodeList fixerElements = root.getElementsByTagName("Fixer");
        for (int i = 0; i < fixerElements.getLength(); i++) {
            Element e = (Element) fixerElements.item(i);
            StructureFixer fixer;
            try {
                fixer = factory.createFixer(reference(e));
            } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
                continue; // a fixer that cannot be made is left out
            }
            FixesExternal fixes = fixer.getClass().getAnnotation(FixesExternal.class);
            String[] codes = e.hasAttribute("errorType") ? e.getAttribute("errorType").split("\\s*,\\s*")
                    : fixes != null ? fixes.value() : new String[0];
            for (String code : codes) {
                fixers.putIfAbsent(new StructureCheckerErrorType(code), fixer);
            }
        }
    }

    private static String reference(Element e) {
        return e.hasAttribute("class") ? e.getAttribute("class") : e.getAttribute("name");
    }

    public List<StructureChecker> getCheckerList() { return checkers; }
    public Map<StructureCheckerErrorType, StructureFixer> getErrorTypeDefaultFixerMap() { return fixers; }
}
