// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.formats;

import java.io.*;
import java.util.*;
import java.util.stream.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;
import org.xml.sax.InputSource;
import beldetia.struc.*;
import beldetia.struc.sgroup.*;

/**
 * The stand-in's own "mrv": a plain XML document holding molecules and R-group structures with
 * everything the model keeps (atoms, bonds, properties, Sgroups, R-groups, R-logic, bridges).
 */
final class MrvIO {
    private MrvIO() {
    }

    // ---------------------------------------------------------------- writing

    static String write(List<Molecule> mols) throws MolFormatException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("mrv");
            doc.appendChild(root);
            for (Molecule mol : mols) {
                root.appendChild(writeAny(doc, mol));
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    private static Element writeAny(Document doc, Molecule mol) {
        if (!(mol instanceof RgMolecule)) {
            return writeMol(doc, mol, "molecule");
        }
        RgMolecule rg = (RgMolecule) mol;
        // Name, properties and dimension of an R-group structure are those of its root.
        Element e = doc.createElement("rgmolecule");
        e.appendChild(writeMol(doc, rg.getRoot(), "root"));
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            Element g = doc.createElement("rgroup");
            g.setAttribute("id", String.valueOf(rg.getRgroupId(i)));
            g.setAttribute("logic", String.valueOf(rg.getRlogic(i)));
            g.setAttribute("range", rg.getRlogicRange(i) == null ? "" : rg.getRlogicRange(i));
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                g.appendChild(writeMol(doc, rg.getRgroupMember(i, j), "molecule"));
            }
            e.appendChild(g);
        }
        for (RgroupBridgeId id : rg.getRgroupBridgeIds()) {
            Element b = doc.createElement("bridge");
            b.setAttribute("rgroup", String.valueOf(rg.getRgroupId(id)));
            b.setAttribute("id1", String.valueOf(id.getRgroupId1()));
            b.setAttribute("id2", String.valueOf(id.getRgroupId2()));
            e.appendChild(b);
        }
        return e;
    }

    private static void writeHeader(Element e, Molecule mol) {
        e.setAttribute("dim", String.valueOf(mol.getDim()));
        if (mol.getName() != null) {
            e.setAttribute("name", mol.getName());
        }
        for (int i = 0; i < mol.getPropertyCount(); i++) {
            String key = mol.getPropertyKey(i);
            writeProp(e, "property", key, mol.getPropertyObject(key));
        }
    }

    private static Element writeMol(Document doc, Molecule mol, String tag) {
        Element e = doc.createElement(tag);
        writeHeader(e, mol);
        for (MolAtom atom : mol.atoms()) {
            Element a = doc.createElement("atom");
            attr(a, "code", atom.getAtno(), -1);
            attr(a, "charge", atom.getCharge(), 0);
            attr(a, "mass", atom.getMassno(), 0);
            a.setAttribute("h", String.valueOf(atom.getImplicitHcount()));
            a.setAttribute("x", String.valueOf(atom.getX()));
            a.setAttribute("y", String.valueOf(atom.getY()));
            a.setAttribute("z", String.valueOf(atom.getZ()));
            attr(a, "rgroup", atom.getRgroup(), 0);
            attr(a, "ap", atom.getRgroupAttachmentPointOrder(), 0);
            attr(a, "setseq", atom.getSetSeq(), 0);
            attr(a, "valence", atom.getValenceProp(), -1);
            attr(a, "radical", atom.getRadicalValue().ordinal(), 0);
            if (atom.getQueryString() != null) {
                a.setAttribute("query", atom.getQueryString());
            }
            if (atom.getAliasstr() != null && !atom.getAliasstr().isEmpty()) {
                a.setAttribute("alias", atom.getAliasstr());
            }
            if (atom.getList() != null) {
                a.setAttribute("list", ints(atom.getList()));
            }
            if (atom.isLinkNode()) {
                a.setAttribute("link", atom.getMinRepetitions() + " " + atom.getMaxRepetitions() + " "
                        + atom.getLinkNodeOuterAtom(0) + " " + atom.getLinkNodeOuterAtom(1));
            }
            for (String q : atom.getQPropNameSet()) {
                writeProp(a, "qprop", q, atom.getQProp(q));
            }
            for (Map.Entry<String, Object> p : atom.propertySet()) {
                writeProp(a, "property", p.getKey(), p.getValue());
            }
            e.appendChild(a);
        }
        for (MolBond bond : mol.bonds()) {
            Element b = doc.createElement("bond");
            b.setAttribute("atoms", mol.indexOf(bond.getAtom1()) + " " + mol.indexOf(bond.getAtom2()));
            b.setAttribute("flags", String.valueOf(bond.getFlags()));
            attr(b, "setseq", bond.getSetSeq(), 0);
            if (bond.getQuerystr() != null) {
                b.setAttribute("query", bond.getQuerystr());
            }
            for (Map.Entry<String, Object> p : bond.propertySet()) {
                writeProp(b, "property", p.getKey(), p.getValue());
            }
            e.appendChild(b);
        }
        for (Sgroup sg : mol.getSgroupArray()) {
            Element s = doc.createElement("sgroup");
            s.setAttribute("type", sg.getSgroupType().name());
            MolAtom central = sg instanceof MulticenterSgroup ? ((MulticenterSgroup) sg).getCentralAtom() : null;
            s.setAttribute("atoms", Arrays.stream(sg.getAtomArray()).filter(a -> a != central)
                    .map(a -> String.valueOf(mol.indexOf(a))).collect(Collectors.joining(" ")));
            if (central != null) {
                s.setAttribute("central", String.valueOf(mol.indexOf(central)));
            }
            s.setAttribute("subscript", sg.getSubscript());
            s.setAttribute("connectivity", String.valueOf(sg.getConnectivity()));
            if (sg instanceof RepeatingUnitSgroup) {
                s.setAttribute("head", bondIndices(mol, ((RepeatingUnitSgroup) sg).getHeadCrossingBonds()));
                s.setAttribute("tail", bondIndices(mol, ((RepeatingUnitSgroup) sg).getTailCrossingBonds()));
            }
            e.appendChild(s);
        }
        return e;
    }

    private static String bondIndices(Molecule mol, MolBond[] bonds) {
        return Arrays.stream(bonds).map(b -> String.valueOf(mol.indexOf(b))).collect(Collectors.joining(" "));
    }

    private static void attr(Element e, String name, int value, int dflt) {
        if (value != dflt) {
            e.setAttribute(name, String.valueOf(value));
        }
    }

    private static String ints(int[] values) {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(" "));
    }

    private static void writeProp(Element parent, String tag, String key, Object value) {
        if (value == null) {
            return;
        }
        Element p = parent.getOwnerDocument().createElement(tag);
        p.setAttribute("key", key);
        p.setAttribute("type", value instanceof Integer ? "int" : value instanceof Long ? "long"
                : value instanceof Double ? "double" : value instanceof Boolean ? "boolean" : "string");
        p.setTextContent(String.valueOf(value));
        parent.appendChild(p);
    }

    // ---------------------------------------------------------------- reading

    static List<Molecule> read(String text) throws MolFormatException {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text)));
            List<Molecule> result = new ArrayList<>();
            for (Element e : children(doc.getDocumentElement(), null)) {
                result.add(e.getTagName().equals("rgmolecule") ? readRg(e) : readMol(e));
            }
            return result;
        } catch (MolFormatException e) {
            throw e;
        } catch (Exception e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    private static RgMolecule readRg(Element e) {
        RgMolecule rg = new RgMolecule();
        rg.setRoot(readMol(children(e, "root").get(0)));
        for (Element g : children(e, "rgroup")) {
            int id = Integer.parseInt(g.getAttribute("id"));
            for (Element m : children(g, "molecule")) {
                rg.addRgroup(id, readMol(m));
            }
            int index = rg.findRgroupIndex(id);
            if (g.hasAttribute("logic")) {
                rg.setRlogic(index, intAttr(g, "logic"));
            }
            rg.setRlogicRange(index, g.getAttribute("range"));
        }
        for (Element b : children(e, "bridge")) {
            RgMoleculeUtil.addRgroupBridgeReference(rg, rg.findRgroupIndex(Integer.parseInt(b.getAttribute("rgroup"))),
                    new RgroupBridgeId(Integer.parseInt(b.getAttribute("id1")), Integer.parseInt(b.getAttribute("id2"))));
        }
        return rg;
    }

    private static void readHeader(Element e, Molecule mol) {
        if (e.hasAttribute("name")) {
            mol.setName(e.getAttribute("name"));
        }
        for (Element p : children(e, "property")) {
            mol.setPropertyObject(p.getAttribute("key"), propValue(p));
        }
        mol.setDim(intAttr(e, "dim"));
    }

    private static Molecule readMol(Element e) {
        Molecule mol = new Molecule();
        List<Element> atomElems = children(e, "atom");
        List<Element> sgroups = children(e, "sgroup");
        // Centres of multicentre groups are made by their group, after the other atoms.
        Set<Integer> centres = new HashSet<>();
        for (Element s : sgroups) {
            if (s.hasAttribute("central")) {
                centres.add(Integer.parseInt(s.getAttribute("central")));
            }
        }
        MolAtom[] atoms = new MolAtom[atomElems.size()];
        for (int i = 0; i < atoms.length; i++) {
            if (!centres.contains(i)) {
                atoms[i] = new MolAtom(Integer.parseInt(atomElems.get(i).getAttribute("code")));
                mol.add(atoms[i]);
            }
        }
        Map<Element, RepeatingUnitSgroup> units = new HashMap<>();
        for (Element s : sgroups) {
            List<MolAtom> members = indices(s.getAttribute("atoms")).stream().map(i -> atoms[i]).collect(Collectors.toList());
            Sgroup sg;
            switch (s.getAttribute("type")) {
                case "MULTICENTER":
                    MulticenterSgroup mc = new MulticenterSgroup(mol);
                    members.forEach(a -> mol.setSgroupParent(a, mc, true));
                    mc.addCentralAtom();
                    atoms[Integer.parseInt(s.getAttribute("central"))] = mc.getCentralAtom();
                    sg = mc;
                    break;
                case "SRU":
                    sg = new RepeatingUnitSgroup(mol, 2);
                    units.put(s, (RepeatingUnitSgroup) sg);
                    break;
                case "SUPERATOM":
                    sg = new SuperatomSgroup(mol);
                    break;
                case "MULTIPLE":
                    sg = new MultipleSgroup(mol);
                    break;
                default:
                    sg = new Sgroup();
                    break;
            }
            members.forEach(sg::add);
            sg.setSubscript(s.getAttribute("subscript"));
            sg.setConnectivity(intAttr(s, "connectivity"));
            mol.addSgroup(sg, true);
        }
        for (int i = 0; i < atoms.length; i++) {
            readAtom(atomElems.get(i), atoms[i]);
        }
        List<MolBond> bonds = new ArrayList<>();
        for (Element b : children(e, "bond")) {
            List<Integer> ends = indices(b.getAttribute("atoms"));
            MolBond bond = new MolBond(atoms[ends.get(0)], atoms[ends.get(1)], b.hasAttribute("flags") ? intAttr(b, "flags") : 1);
            bond.setSetSeq(intAttr(b, "setseq"));
            if (b.hasAttribute("query")) {
                bond.setQuerystr(b.getAttribute("query"));
            }
            for (Element p : children(b, "property")) {
                bond.putProperty(p.getAttribute("key"), propValue(p));
            }
            mol.add(bond);
            bonds.add(bond);
        }
        // Hydrogens stay computed unless the document gives a different count.
        for (int i = 0; i < atoms.length; i++) {
            int h = intAttr(atomElems.get(i), "h");
            if (atomElems.get(i).hasAttribute("h") && h != atoms[i].getImplicitHcount()) {
                atoms[i].setImplicitHcount(h);
            }
        }
        // Repeating units get their crossing bonds once the bonds exist.
        units.forEach((s, ru) -> {
            ru.setHeadCrossingBonds(indices(s.getAttribute("head")).stream().map(bonds::get).toArray(MolBond[]::new));
            ru.setTailCrossingBonds(indices(s.getAttribute("tail")).stream().map(bonds::get).toArray(MolBond[]::new));
        });
        readHeader(e, mol);
        return mol;
    }

    private static void readAtom(Element a, MolAtom atom) {
        atom.setCharge(intAttr(a, "charge"));
        atom.setMassno(intAttr(a, "mass"));
        atom.setXYZ(coord(a, "x"), coord(a, "y"), coord(a, "z"));
        if (a.hasAttribute("rgroup")) {
            atom.setRgroup(intAttr(a, "rgroup"));
        }
        if (a.hasAttribute("ap")) {
            atom.setRgroupAttachmentPointOrder(intAttr(a, "ap"));
        }
        atom.setSetSeq(intAttr(a, "setseq"));
        atom.setValenceProp(a.hasAttribute("valence") ? intAttr(a, "valence") : -1);
        atom.setRadicalValue(AtomProperty.Radical.values()[intAttr(a, "radical")]);
        if (a.hasAttribute("query")) {
            atom.setQueryString(a.getAttribute("query"));
        }
        if (a.hasAttribute("alias")) {
            atom.setAliasstr(a.getAttribute("alias"));
        }
        if (a.hasAttribute("list")) {
            atom.setList(indices(a.getAttribute("list")).stream().mapToInt(Integer::intValue).toArray());
        }
        if (a.hasAttribute("link")) {
            List<Integer> link = indices(a.getAttribute("link"));
            atom.setMinRepetitions(link.get(0));
            atom.setMaxRepetitions(link.get(1));
            atom.setLinkNodeOuterAtom(0, link.get(2));
            atom.setLinkNodeOuterAtom(1, link.get(3));
        }
        for (Element q : children(a, "qprop")) {
            atom.setQProp(q.getAttribute("key"), propValue(q));
        }
        for (Element p : children(a, "property")) {
            atom.putProperty(p.getAttribute("key"), propValue(p));
        }
    }

    private static double coord(Element e, String name) {
        return e.hasAttribute(name) ? Double.parseDouble(e.getAttribute(name)) : 0;
    }

    private static int intAttr(Element e, String name) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : 0;
    }

    private static Object propValue(Element p) {
        String v = p.getTextContent();
        switch (p.getAttribute("type")) {
            case "int":
                return Integer.valueOf(v);
            case "long":
                return Long.valueOf(v);
            case "double":
                return Double.valueOf(v);
            case "boolean":
                return Boolean.valueOf(v);
            default:
                return v;
        }
    }

    private static List<Integer> indices(String text) {
        return text.isBlank() ? new ArrayList<>()
                : Arrays.stream(text.trim().split("\\s+")).map(Integer::valueOf).collect(Collectors.toList());
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
