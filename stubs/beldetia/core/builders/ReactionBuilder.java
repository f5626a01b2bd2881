// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

import beldetia.struc.Molecule;

/**
 * Builds a reaction from its components.
 */
public interface ReactionBuilder<A, B> {
    enum ComponentType { REACTANT, AGENT, PRODUCT }

    /** The names of GraphicalObjectBuilder.ReactionArrowType. */
    enum ReactionType { DEFAULT, RESONANCE, RETROSYNTHETIC, EQUILIBRIUM }

    /** A builder whose molecule becomes a component of the given type when constructed. */
    MoleculeBuilder<A, B> createComponentBuilder(ComponentType type);

    void setReactionType(ReactionType type);

    Molecule construct();
}
