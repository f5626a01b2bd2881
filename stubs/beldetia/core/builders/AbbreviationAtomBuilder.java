// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

/**
 * Builds a contracted group atom; add() puts it into the molecule.
 */
public interface AbbreviationAtomBuilder<A> {
    /** The group's name as drawn with its bond on the right. */
    void setLeftName(String name);

    /** The group's name as drawn with its bond on the left. */
    void setRightName(String name);

    void setCoordinates(double x, double y, double z);

    A add();
}
