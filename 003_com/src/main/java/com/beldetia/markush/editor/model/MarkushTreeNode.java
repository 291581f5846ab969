/*
 * Tree node that holds a displayable molecule for either the scaffold (R-group id -1) or one
 * R-group of the current claim, taken from a GuiFragmentModel. The constructor calls update, which
 * stores a scaffold clone or the R-group's fragments fused into one molecule as the user object
 * and then runs hit coloring on it. getNodeCaption builds an HTML label from the same id, unused
 * flag and fragment count, and isRecursive walks up the ancestors to find an R-group nested inside
 * itself.
 */
package com.beldetia.markush.editor.model;

import beldetia.struc.Molecule;

import com.beldetia.markush.gui.util.FusedStructureEditor;
import com.beldetia.markush.hitcoloring.HitColoringUtils;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of {@link MarkushTreeModel} representing either the Markush scaffold or fused R-groups. 
 */
public class MarkushTreeNode extends DefaultMutableTreeNode  {
    /**
     * Cap on how many fragments are fused into one node's molecule; an R-group with more is drawn
     * partially and captioned as cap / total.
     */
    public static final int MAX_FUSED_FRAGMENTS = 100;
    
    private static final String SCAFFOLD_LABEL = "<html>%s</html>";    
    private static final String RGROUP_LABEL = "<html>%s <font color=#808080>[%d]</font></html>";    
    /**
     * The cap is fixed into the format when the class loads, so only name and total are arguments;
     * e.g. 150 fragments gives [100 / 150].
     */
    private static final String PARTIAL_RGROUP_LABEL = "<html>%s <font color=#808080>[" + MAX_FUSED_FRAGMENTS + " / %d]</font></html>";     
    private static final String UNUSED_RGROUP_LABEL = "<html>%s <font color=#d03030>- UNUSED</font></html>";
   
    private final int rgroupId;
    private final boolean unused;
    private final GuiFragmentModel fragModel;

    private int fragmentCount = 0;
    
    MarkushTreeNode(GuiFragmentModel model) {
        this(model, -1, false);
    }
    
    /**
     * An rgroupId of -1 marks the scaffold node; update runs here so the molecule exists before
     * any caption or display.
     */
    MarkushTreeNode(GuiFragmentModel model, int rgroupId, boolean unused) {
        this.rgroupId = rgroupId;
        this.unused = unused;
        this.fragModel = model;
        update();
    }

    @Override
    public Molecule getUserObject() {
        return (Molecule) super.getUserObject();
    }    
    
    public Molecule getMolecule() {
        return getUserObject();
    }

    void setMolecule(Molecule molecule) {
        this.setUserObject(molecule);
    }    
    
    public int getRgroupId() {
        return rgroupId;
    }

    public boolean isUnused() {
        return unused;
    }
    
    @Override
    public MarkushTreeNode getParent() {
        return (MarkushTreeNode) super.getParent();
    }

    public String getNodeCaption() {
        if (this.rgroupId == -1) {
            return String.format(SCAFFOLD_LABEL, fragModel.getFullDisplayName(rgroupId));            
        } else {
            String name = fragModel.getFullDisplayName(rgroupId);
            if (unused) {
                return String.format(UNUSED_RGROUP_LABEL, name);
            } else {
                return String.format(isShownPartially() ? PARTIAL_RGROUP_LABEL : RGROUP_LABEL, 
                        name,                        
                        fragmentCount);
            }
        }        
    }
    
    public boolean isShownPartially() {
        return fragmentCount > MAX_FUSED_FRAGMENTS;
    }
    
    public void update() {
        if (this.rgroupId == -1) {
            setMolecule(fragModel.getScaffold().clone());
        } else {
            List<Molecule> fragments = fragModel.getCurrentClaim().getFragments(rgroupId);
            // The full size is kept before trimming so the caption can still report the real
            // total.
            fragmentCount = fragments.size();
            if (fragments.size() > MAX_FUSED_FRAGMENTS) {
                fragments = fragments.subList(0, MAX_FUSED_FRAGMENTS);
            }
            setMolecule(FusedStructureEditor.fuseFragments(fragments, true));
        }
        
        HitColoringUtils.createDocument(getMolecule());
    }

    /**
     * True when any ancestor carries the same R-group id, e.g. R1 placed under R1; the walk stops
     * at the root, whose parent is null.
     */
    boolean isRecursive() {
        for(MarkushTreeNode parentNode = getParent(); 
            parentNode != null;
            parentNode = parentNode.getParent()
        ) {
            if (parentNode.rgroupId == this.rgroupId) {
                return true;
            }
        }
        return false;
    }
}
