// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders.graphical;

/**
 * An S-group builder that draws brackets.
 */
public interface GraphicalSgroupBuilder {
    /** A builder for the S-group's brackets, kept with the S-group. */
    GraphicalObjectBuilder createSgroupBracketBuilder();
}
