// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

/**
 * Builds the own structure of an abbreviation (contracted) group.
 */
public interface AbbreviationBuilder<A, B> extends MoleculeBuilder<A, B> {
    void setLabel(String label);

    /** Makes atom the group's next attachment atom, where a leaving group is cut off. */
    void createLeavingGroupBuilder(A atom);
}
