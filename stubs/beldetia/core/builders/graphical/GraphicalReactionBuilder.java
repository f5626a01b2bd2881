// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders.graphical;

/**
 * A reaction builder that draws its arrow.
 */
public interface GraphicalReactionBuilder {
    /** A builder for the reaction's arrow, put into the document. */
    GraphicalObjectBuilder createGraphicalBuilder();
}
