// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders.graphical;

/**
 * The drawing properties of a contracted group atom being built.
 */
public interface GraphicalAbbreviationAtomBuilder extends GraphicalAtomBuilder {
}
