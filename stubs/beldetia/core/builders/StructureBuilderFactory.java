// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders;

/**
 * Creates the builders of structures, atoms being represented by A and bonds by B.
 */
public interface StructureBuilderFactory<A, B> {
    MoleculeBuilder<A, B> createMoleculeBuilder();

    AbbreviationBuilder<A, B> createAbbreviationBuilder();

    ReactionBuilder<A, B> createReactionBuilder();

    MarkushStructureBuilder<A, B> createMarkushStructureBuilder();
}
