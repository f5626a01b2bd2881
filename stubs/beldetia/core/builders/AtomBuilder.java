// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

/**
 * Builds one atom; add() puts it into the molecule.
 */
public interface AtomBuilder<A> {
    /** The enhanced stereo group kinds. */
    enum EnhancedStereo { ABS, OR, AND }

    void setElement(int atno);

    /** A query or pseudo atom with its symbol. */
    void setSymbol(String symbol);

    /** An atom list, or a NOT list, of atomic numbers. */
    void setList(int[] atnos, boolean not);

    /** An R atom of the R-group rgroup. */
    void setRgroup(int rgroup);

    void setCoordinates(double x, double y, double z);

    void setCharge(int charge);

    void setMassNumber(int massno);

    void setRadical(int radical);

    void setAlias(String alias);

    void setValence(int valence);

    void setRingBondCount(int count);

    void setSubstituentCount(int count);

    void setAtomMap(int map);

    void setReactionStereo(int stereo);

    void setAttachmentPoint(int count);

    void setLinkNode(int repeatCount);

    void setEnhancedStereo(EnhancedStereo type, int group);

    A add();
}
