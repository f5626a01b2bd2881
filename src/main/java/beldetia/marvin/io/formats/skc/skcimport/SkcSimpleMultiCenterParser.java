/*
 * Builds one multicenter Sgroup, identified by number, from the children of an SKC tree node, and
 * links it to the rest of the molecule with coordinate bonds. parse first checks that some child
 * lists number among its related entries and that some child has number as its member value. Only
 * then are the member atoms added to the Sgroup, its central atom obtained, and each related atom
 * bonded to that centre before the Sgroup is committed. Child positions double as keys into the
 * atoms map, with abbrevs used when atoms has no entry for a position.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.marvin.io.formats.skc.skcimport.Constants.CXNConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.SgroupType;
import beldetia.util.ConversionUtil;

import java.util.Map;

public class SkcSimpleMultiCenterParser<A, B> {

    /**
     * Sgroup builder of type MULTICENTER, created once per parser; parse adds it to the molecule
     * at most once.
     */
    private final transient SgroupBuilder<A> builder;
    private final transient int number;

    private final transient Map<Integer, A> atoms;
    private final transient Map<Integer, A> abbrevs;
    private final transient SkcTreeNode node;

    /**
     * Set in parse from setCentralAtom(null); findRelatedAtoms uses it as one end of every bond it
     * creates, so it must be assigned before that call.
     */
    private transient A centralAtom;

    private final transient MoleculeBuilder<A, B> creator;

    public SkcSimpleMultiCenterParser(SkcTreeNode node, MoleculeBuilder<A, B> creator, int number,
            Map<Integer, A> atoms, Map<Integer, A> abbrevs) {
        this.builder = creator.createSgroupBuilder(SgroupType.MULTICENTER);
        this.number = number;
        this.atoms = atoms;
        this.abbrevs = abbrevs;
        this.node = node;
        this.creator = creator;
    }

    public void parse() {
        // Members are added before the central atom is requested, and the central atom is set
        // before related bonds are drawn, because each bond is created from centralAtom.
        if (checkExistingMulticenters()) {
            findMemberAtoms();
            centralAtom = builder.setCentralAtom(null);
            findRelatedAtoms();
            builder.add();
        }
    }

    /**
     * Returns true only when both checks pass. Byte 0 of a MULTICENTER_RELATED value holds an
     * entry count followed by one byte per entry, so {2, 5, 7} with number 7 sets related. The
     * member pass runs only if related was found, and it stops at the first child whose whole
     * MULTICENTER_MEMBER value equals number.
     */
    private boolean checkExistingMulticenters() {
        boolean related = false;
        boolean member = false;
        //related atoms
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChild(i).hasProperty(CXNConstants.MULTICENTER_RELATED)) {
                byte[] values = node.getChild(i).getProperty(CXNConstants.MULTICENTER_RELATED);
                int count = ConversionUtil.joinToInt(values, 0, 1);
                for (int j = 1; j <= count; j++) {
                    int relatedInfo = ConversionUtil.joinToInt(values, j, j + 1);
                    if (relatedInfo == number) {
                        related = true;
                        break;
                    }
                }
            }
        }
        //member
        for (int i = 0; i < node.getChildCount() && related; i++) {
            if (node.getChild(i).hasProperty(CXNConstants.MULTICENTER_MEMBER)) {
                byte[] values = node.getChild(i).getProperty(CXNConstants.MULTICENTER_MEMBER);
                int memberInfo = ConversionUtil.joinToInt(values);
                if (memberInfo == number) {
                    member = true;
                    break;
                } else {
                    member = false;
                }
            }
        }
        // Both flags are already computed, so this non-short-circuit AND gives the same result as
        // related && member.
        return related & member;
    }

    /**
     * Scans the same related lists as checkExistingMulticenters. For each entry equal to number,
     * it adds a COORDINATE bond from centralAtom to the child's atom, using child index i as the
     * map key and falling back to abbrevs when atoms maps i to null. A child that lists number
     * twice gets two bonds.
     */
    private void findRelatedAtoms() {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChild(i).hasProperty(CXNConstants.MULTICENTER_RELATED)) {
                byte[] values = node.getChild(i).getProperty(CXNConstants.MULTICENTER_RELATED);
                int count = ConversionUtil.joinToInt(values, 0, 1);
                for (int j = 1; j <= count; j++) {
                    int relatedInfo = ConversionUtil.joinToInt(values, j, j + 1);
                    if (relatedInfo == number && atoms.get(i) == null) {
                        BondBuilder<B> bondBuilder = creator.createBondBuilder(centralAtom, abbrevs.get(i));
                        bondBuilder.setType(BondType.COORDINATE);
                        bondBuilder.add();
                    } else if (relatedInfo == number) {
                        BondBuilder<B> bondBuilder = creator.createBondBuilder(centralAtom, atoms.get(i));
                        bondBuilder.setType(BondType.COORDINATE);
                        bondBuilder.add();
                    }
                }
            }
        }
    }

    /**
     * Adds to the Sgroup each child whose MULTICENTER_MEMBER value equals number, taking the atom
     * from atoms by child index or, when that entry is null, from abbrevs.
     */
    private void findMemberAtoms() {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChild(i).hasProperty(CXNConstants.MULTICENTER_MEMBER)) {
                byte[] values = node.getChild(i).getProperty(CXNConstants.MULTICENTER_MEMBER);
                int memberInfo = ConversionUtil.joinToInt(values);
                if (memberInfo == number && atoms.get(i) == null) {
                    builder.addAtom(abbrevs.get(i));
                } else if (memberInfo == number) {
                    builder.addAtom(atoms.get(i));
                }
            }
        }
    }
}
