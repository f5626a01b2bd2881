// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import beldetia.core.builders.ReactionBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * A reaction: its reactants, agents and products.
 */
public class RxnMolecule extends Molecule {
    public final List<Molecule> reactants = new ArrayList<Molecule>();
    public final List<Molecule> agents = new ArrayList<Molecule>();
    public final List<Molecule> products = new ArrayList<Molecule>();
    /** Set where the reaction was built without its arrow object. */
    public ReactionBuilder.ReactionType reactionType;

    public void addComponent(ReactionBuilder.ComponentType type, Molecule component) {
        (type == ReactionBuilder.ComponentType.REACTANT ? reactants
                : type == ReactionBuilder.ComponentType.AGENT ? agents : products).add(component);
    }

    public List<Molecule> components() {
        List<Molecule> all = new ArrayList<Molecule>(reactants);
        all.addAll(agents);
        all.addAll(products);
        return all;
    }

    public String toString() {
        StringBuilder s = new StringBuilder("Reaction \"" + getName() + "\"" + (reactionType != null ? " " + reactionType : "")
                + ": " + reactants.size() + " reactants, " + agents.size() + " agents, " + products.size() + " products\n");
        for (Molecule m : reactants) {
            s.append("reactant ").append(m);
        }
        for (Molecule m : agents) {
            s.append("agent ").append(m);
        }
        for (Molecule m : products) {
            s.append("product ").append(m);
        }
        return s.toString();
    }
}
