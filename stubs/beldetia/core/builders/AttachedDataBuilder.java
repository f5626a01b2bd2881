// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

import beldetia.struc.DPoint3;

/**
 * Builds a data S-group; add() puts it into the molecule.
 */
public interface AttachedDataBuilder<A> {
    /** What the data belongs to. */
    enum ContextType { ATOM, BOND, SINGLEBOND, DOUBLEBOND, GROUP }

    void setName(String name);

    void setValue(String value);

    void setUnit(String unit);

    void addAtom(A atom);

    void setContext(ContextType context);

    void setPosition(DPoint3 position);

    void add();
}
