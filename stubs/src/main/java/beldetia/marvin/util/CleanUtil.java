// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CleanUtil {
    private static final double BOND_LENGTH = 1.54;
    private static final double GAP = 2 * BOND_LENGTH;

    /**
     * Lays out the parts side by side in 2D so that none overlaps: the connected components of the
     * molecule (of the root for a Markush) in the first row, the members of each R-group in a row below.
     */
    public static void arrangeComponents(Molecule mol, boolean components, boolean rgroups) {
        List<List<List<MolAtom>>> rows = new ArrayList<>();
        Molecule root = mol instanceof RgMolecule ? ((RgMolecule) mol).getRoot() : mol;
        rows.add(components ? components(root.atoms()) : List.of(root.atoms()));
        if (rgroups && mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                List<List<MolAtom>> row = new ArrayList<>();
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    row.add(rg.getRgroupMember(i, j).atoms());
                }
                rows.add(row);
            }
        }
        double top = Double.NaN;
        double left = 0;
        for (List<List<MolAtom>> row : rows) {
            double x = left;
            double rowBottom = Double.MAX_VALUE;
            for (List<MolAtom> block : row) {
                if (block.isEmpty()) {
                    continue;
                }
                double[] box = box(block);
                if (Double.isNaN(top)) { // the first block stays in place
                    top = box[3];
                    left = box[0];
                    x = box[0];
                }
                double dx = x - box[0];
                double dy = top - box[3];
                block.forEach(a -> a.setXYZ(a.getX() + dx, a.getY() + dy, a.getZ()));
                x += box[2] - box[0] + GAP;
                rowBottom = Math.min(rowBottom, box[1] + dy);
            }
            if (rowBottom != Double.MAX_VALUE) {
                top = rowBottom - GAP;
            }
        }
    }

    /** Places the ligand one bond length from the atom, away from the atom's other ligands. */
    public static void setBestLigandPosition(MolAtom atom, MolAtom ligand) {
        double sx = 0;
        double sy = 0;
        double length = 0;
        int n = 0;
        for (MolAtom other : atom.ligands()) {
            if (other == ligand) {
                continue;
            }
            double dx = other.getX() - atom.getX();
            double dy = other.getY() - atom.getY();
            double d = Math.hypot(dx, dy);
            if (d > 1e-6) {
                sx += dx / d;
                sy += dy / d;
                length += d;
                n++;
            }
        }
        double angle;
        if (n == 0) {
            angle = 0;
        } else if (Math.hypot(sx, sy) < 1e-3) { // ligands cancel out: go perpendicular to one of them
            MolAtom other = atom.ligands().stream().filter(o -> o != ligand).findFirst().get();
            angle = Math.atan2(other.getY() - atom.getY(), other.getX() - atom.getX()) + Math.PI / 2;
        } else {
            angle = Math.atan2(-sy, -sx) + (n == 1 ? Math.PI / 3 : 0); // zigzag after a single ligand
        }
        double bl = n > 0 ? length / n : BOND_LENGTH;
        ligand.setXYZ(atom.getX() + bl * Math.cos(angle), atom.getY() + bl * Math.sin(angle), atom.getZ());
    }

    /** {minX, minY, maxX, maxY} of the atoms' coordinates; all 0 for no atoms. */
    public static double[] box(List<MolAtom> atoms) {
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (MolAtom a : atoms) {
            box[0] = Math.min(box[0], a.getX());
            box[1] = Math.min(box[1], a.getY());
            box[2] = Math.max(box[2], a.getX());
            box[3] = Math.max(box[3], a.getY());
        }
        return atoms.isEmpty() ? new double[4] : box;
    }

    private static List<List<MolAtom>> components(List<MolAtom> atoms) {
        List<List<MolAtom>> result = new ArrayList<>();
        Set<MolAtom> seen = new HashSet<>();
        for (MolAtom start : atoms) {
            if (!seen.add(start)) {
                continue;
            }
            List<MolAtom> component = new ArrayList<>();
            Deque<MolAtom> queue = new ArrayDeque<>(List.of(start));
            while (!queue.isEmpty()) {
                MolAtom a = queue.poll();
                component.add(a);
                a.ligands().stream().filter(seen::add).forEach(queue::add);
            }
            result.add(component);
        }
        return result;
    }
}
