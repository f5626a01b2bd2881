// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc.util.moleculeutil;

import beldetia.core.builders.ReactionBuilder.ComponentType;
import beldetia.struc.DPoint3;

/**
 * Reaction helpers.
 */
public class RxnMoleculeUtil {

    /**
     * The role of a component from its centre against the reaction arrow (tail, head): a reactant
     * before the tail, a product past the head, an agent between the two, measured along the arrow.
     */
    public static ComponentType determineType(DPoint3 center, DPoint3[] arrow) {
        double dx = arrow[1].x - arrow[0].x;
        double dy = arrow[1].y - arrow[0].y;
        double along = ((center.x - arrow[0].x) * dx + (center.y - arrow[0].y) * dy) / (dx * dx + dy * dy);
        return along < 0 ? ComponentType.REACTANT : along > 1 ? ComponentType.PRODUCT : ComponentType.AGENT;
    }
}
