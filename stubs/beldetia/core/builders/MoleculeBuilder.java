// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

import beldetia.struc.BondType;
import beldetia.struc.Molecule;
import beldetia.struc.SgroupType;

/**
 * Builds one molecule.
 */
public interface MoleculeBuilder<A, B> {
    AtomBuilder<A> createAtomBuilder();

    /** A builder for a contracted group atom whose own structure is group. */
    AbbreviationAtomBuilder<A> createAbbrevAtomBuilder(Molecule group);

    BondBuilder<B> createBondBuilder(A atom1, A atom2);

    /** A bond from the attachIndex-th attachment atom of the group abbrev to atom. */
    BondBuilder<B> createBondBuilder(A abbrev, int attachIndex, A atom);

    BondBuilder<B> createBondBuilder(A abbrev1, int attachIndex1, A abbrev2, int attachIndex2);

    SgroupBuilder<A> createSgroupBuilder(SgroupType type);

    AttachedDataBuilder<A> createAttachedDataBuilder();

    /** Makes atom the order-th attachment point of an R-group member. */
    void addRgroupAttachmentPoint(A atom, int order, BondType type);

    /** Makes ligand the order-th ligand of the R atom atom. */
    void setLigandOrder(A atom, int order, A ligand);

    Molecule construct();
}
