// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.core.builders.graphical;

import beldetia.core.builders.StructureBuilderFactory;

/**
 * Builds a document: its structures and its drawn objects.
 */
public interface DocumentBuilder<A, B> extends StructureBuilderFactory<A, B> {
    GraphicalObjectBuilder createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects kind);

    TextBoxBuilder createTextBoxBuilder();
}
