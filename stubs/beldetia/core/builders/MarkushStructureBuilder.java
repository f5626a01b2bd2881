// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Builds an R-group (Markush) structure.
 */
public interface MarkushStructureBuilder<A, B> {
    void setRootStructure(Molecule root);

    /** A builder whose molecule becomes a member of the R-group rgroup when constructed. */
    MoleculeBuilder<A, B> createRgroupMemberBuilder(int rgroup);

    void setRLogic(int rgroup, String occurrence, boolean restH, int ifThen);

    RgMolecule construct();
}
