// Stand-in for the outside toolkit: written from the project's calls, not the toolkit itself.
package beldetia.struc;

public interface CIPStereoDescriptorIface {
    CIPStereoDescriptorIface.StereoActivePart[] getStereoActiveParts();
    CIPStereoDescriptorIface.CIPValue getStereoValue();
    public enum CIPType {
        TETRAHEDRAL, DOUBLE_BOND;
    }
    
    public interface CIPValue {
        public enum TetrahedralStereoIUPACValue implements CIPStereoDescriptorIface.CIPValue {
            R, S, r, s, UNKNOWN, WIGGLY;
        }
        
    }
    
    public interface StereoActivePart {
        int getStereoActiveAtom();
    }
    
}
