// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

/**
 * Builds one S-group; add() puts it into the molecule.
 */
public interface SgroupBuilder<A> {
    enum Connectivity { HEAD_TO_TAIL, HEAD_TO_HEAD, UNKNOWN }

    void addAtom(A atom);

    void setLabel(String label);

    void setConnectivity(Connectivity connectivity);

    void setRepeatCount(int count);

    void setFlipped(boolean flipped);

    /** Sets the central atom of a multicenter; null makes a new one amid the S-group's atoms. */
    A setCentralAtom(A atom);

    /** A data S-group that belongs to this S-group. */
    AttachedDataBuilder<A> createAttachedDataBuilder();

    void add();
}
