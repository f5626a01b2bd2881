// Stand-in for the host library (beldetia): the members that the SKC module calls.
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A document: its main structure, graphical objects and text boxes.
 */
public class MDocument {
    private MoleculeGraph main;
    private String inputFormat;
    public final List<MGraphicalObject> objects = new ArrayList<MGraphicalObject>();
    public final List<MTextBox> textBoxes = new ArrayList<MTextBox>();

    public MoleculeGraph getMainMoleculeGraph() {
        return main;
    }

    public void setMainMoleculeGraph(MoleculeGraph main) {
        this.main = main;
        if (main instanceof Molecule) {
            ((Molecule) main).setDocument(this);
        }
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    /** Moves every atom of the main structure, every graphical object and every text box. */
    public void transform(CTransform3D t) {
        if (main instanceof Molecule) {
            ((Molecule) main).transform(t);
        }
        for (MGraphicalObject o : objects) {
            o.transform(t);
        }
        for (MTextBox box : textBoxes) {
            t.transform(box.topLeft);
            t.transform(box.bottomRight);
        }
    }

    public String toString() {
        StringBuilder s = new StringBuilder("Document (" + inputFormat + ")\n").append(main);
        for (MGraphicalObject o : objects) {
            s.append("object ").append(o).append('\n');
        }
        for (MTextBox box : textBoxes) {
            s.append("text box ").append(box).append('\n');
        }
        return s.toString();
    }
}
