package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.AttachedDataBuilder.ContextType;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.skcimport.Constants.AtomConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.AttachedDataConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.BondConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.CXNConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.HeaderConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.HelperConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SgroupConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SgroupTypes;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SuperAtomConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.awt.Font;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import static beldetia.util.ConversionUtil.joinToInt;

/**
 * Contains utility methods for the Skc parser.
 */
public class SkcParserUtil {

    private static final Logger LOGGER = Logger.getLogger(SkcParserUtil.class.getName());

    /**
     * Marks the attachment points of an abbreviation.
     *
     * @param parent              the parent of the molecule
     * @param values              attachment point information
     * @param attachBondSize      the maximum number of attachment points to process
     * @return list of the attachment atom indices
     * @throws MolFormatException if invalid atom information is given
     */
    public static List<Integer> markAbbreviationAttachmentPoints(SkcTreeNode parent, byte[] values, int attachBondSize) throws MolFormatException {
        Vector<Integer> attachmentAtomIndexes = new Vector<Integer>();
        // values[0] is a signed byte, so a count of zero, or one at or above 0x80, skips the loop
        // and returns an empty list.
        int count = values[0];
        // Records start at offset 2 and take 7 bytes each: crossing bond (2 bytes), attachment
        // atom (2 bytes), 2 further bytes that are skipped, and a one-byte child flag. Record i
        // therefore starts at 2 + 7 * i, for example offset 16 for i = 2.
        int pos = 2;
        byte[] oldAp = null;
        for (int i = 0; i < count; i++) {
            int crossingBondIndex = joinToInt(values, pos, pos + 2);
            pos += 2;
            int attachAtomIndex = joinToInt(values, pos, pos + 2);
            // The limit is checked after a record is read but before it is validated. Records past
            // attachBondSize are neither validated nor marked, and an attachBondSize of 0 returns
            // an empty list.
            if ((i + 1) > attachBondSize) {
                return attachmentAtomIndexes;
            }
            // 0xFFFF in an atom field means no atom and is rejected for every processed record.
            // The bond field may be 0xFFFF only when the child flag is 1.
            if (attachAtomIndex == 0xFFFF) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            pos += 4;
            int child = values[pos];
            pos++;
            if (child != 1) {
                if (crossingBondIndex == 0xFFFF) {
                    throw new MolFormatException("Invalid attachment point information.");
                }
                SkcTreeNode bond = parent.getChild(crossingBondIndex);
                bond.addProperty(CXNConstants.CROSSING_BOND, null);
                // This picks the end of the crossing bond that is not the attachment atom and
                // marks it with 9000. When the first end equals the attachment atom, the second
                // end is used instead.
                byte[] headAtomByte = bond.getProperty(BondConstants.HEADATOMS);
                int otherAtom = joinToInt(headAtomByte, 0, 2);
                if (attachAtomIndex != otherAtom) {
                    parent.getChild(otherAtom).addProperty(CXNConstants.LEAVING_GROUP, null);
                } else {
                    otherAtom = joinToInt(headAtomByte, 2, 4);
                    parent.getChild(otherAtom).addProperty(CXNConstants.LEAVING_GROUP, null);
                }
                // Each atom gets its own count: one more than it held.
                byte[] ap = new byte[]{1};
                oldAp = parent.getChild(attachAtomIndex).getProperty(CXNConstants.ATTACHMENT_POINT);
                if (oldAp != null) {
                    ap[0] += oldAp[0];
                }
                parent.getChild(attachAtomIndex).addProperty(CXNConstants.ATTACHMENT_POINT, ap);
                attachmentAtomIndexes.add(attachAtomIndex);
            }
        }
        return attachmentAtomIndexes;
    }

    /**
     * Marks the attachment points of an sgroup.
     *
     * @param parent the parent of the molecule
     * @param values attachment point information
     * @return list of the attachment atom and crossing bond indices
     * @throws MolFormatException if invalid atom information is given
     */
    public static List<Integer> markSgroupAttachmentPoints(SkcTreeNode parent, byte[] values) throws MolFormatException {
        // The result is a flat list of pairs, the atom index followed by the crossing bond index
        // for each record, for example [5, 12, 7, 0xFFFF]. The record layout is the same 7 bytes
        // as in markAbbreviationAttachmentPoints.
        Vector<Integer> attachmentAtomIndexes = new Vector<Integer>();
        int count = values[0];
        int pos = 2;
        for (int i = 0; i < count; i++) {
            int crossingBondIndex = joinToInt(values, pos, pos + 2);
            pos += 2;
            int attachAtomIndex = joinToInt(values, pos, pos + 2);
            if (attachAtomIndex == 0xFFFF) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            attachmentAtomIndexes.add(attachAtomIndex);
            // The bond index is added before it is validated, but 0xFFFF only survives into the
            // result when the record's child flag is 1, because otherwise it throws below.
            attachmentAtomIndexes.add(crossingBondIndex);
            pos += 4;
            int child = values[pos];
            pos++;
            if (child == 1) {
                // Every processed attachment atom gets 9005, and the crossing bond is marked 9004
                // only when the child flag is not 1.
                parent.getChild(attachAtomIndex).addProperty(CXNConstants.SGROUP_ATTACHMENT_POINT, null);
            } else {
                if (crossingBondIndex == 0xFFFF) {
                    throw new MolFormatException("Invalid attachment point information.");
                }
                SkcTreeNode bond = parent.getChild(crossingBondIndex);
                bond.addProperty(CXNConstants.CROSSING_BOND, null);
                parent.getChild(attachAtomIndex).addProperty(CXNConstants.SGROUP_ATTACHMENT_POINT, null);
            }
        }
        return attachmentAtomIndexes;
    }

    /**
     * Marks link node atoms.
     * 
     * @param currentMol the molecule
     * @throws MolFormatException if the attachment atom information is invalid
     */
    public static void markLinkNodes(SkcTreeNode currentMol) throws MolFormatException {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Marking link nodes started in molecule: " + currentMol);
        }
        for (SkcTreeNode node : currentMol.getChildren()) {
            if (node.getType() == ObjectTypes.SGROUP) {
                int type = joinToInt(node.getProperty(SgroupConstants.TYPE));
                if (type == SgroupTypes.LINKNODE) {
                    byte[] values = node.getProperty(SgroupConstants.ATTACH_POINTS);
                    // The link node atom index is read from bytes 4 and 5 of property 164. The atom
                    // it names receives property 244 of the sgroup node as 9006.
                    int linkNodeIndex = joinToInt(values, 4, 6);
                    if (linkNodeIndex == 0xFFFF) {
                        throw new MolFormatException("Invalid attachment point information.");
                    }
                    node.getParent().getChild(linkNodeIndex).addProperty(CXNConstants.LINKNODE, node.getProperty(SgroupConstants.REPEAT_COUNT));
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer(node.getParent().getChild(linkNodeIndex) + " got a link node property with value " + node.getProperty(SgroupConstants.REPEAT_COUNT));
                    }
                }
            }
        }
    }

    /**
     * @param node the molecule to mark multi center common atoms on
     */
    public static void markSimpleMultiCenters(SkcTreeNode node) {
        // index numbers the property-207 bonds in child order from 0, and both head atoms of the
        // n-th such bond get {n} in 9012.
        int index = 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            SkcTreeNode bond = node.getChild(i);
            if (bond.hasProperty(BondConstants.MULTICENTER_BOND)) {
                byte[] headAtomByte = bond.getProperty(BondConstants.HEADATOMS);
                int headAtom1 = joinToInt(headAtomByte, 0, 2);
                int headAtom2 = joinToInt(headAtomByte, 2, 4);
                node.getChild(headAtom1).addProperty(CXNConstants.MULTICENTER_MEMBER, new byte[]{(byte) index});
                node.getChild(headAtom2).addProperty(CXNConstants.MULTICENTER_MEMBER, new byte[]{(byte) index});
                findMultiCenterRelatedAtoms(headAtom1, headAtom2, node, index);
                index++;
            }
        }
    }

    /*
    * Finds atoms that are connected to both multicenter head atoms.
    */
    private static void findMultiCenterRelatedAtoms(int head1, int head2, SkcTreeNode currentMol, int index) {
        // Counts, for each atom, its bonds to either head atom, so a count of 2 marks an atom
        // bonded to both heads. Bonds with property 207 are skipped so that multi-center bonds are
        // not counted.
        Map<Integer, Integer> relatedAtoms = new HashMap<Integer, Integer>();
        for (SkcTreeNode node : currentMol.getChildrenWithType(ObjectTypes.BOND)) {
            if (node.hasProperty(BondConstants.MULTICENTER_BOND)) {
                continue;
            }
            byte[] headAtomByte = node.getProperty(BondConstants.HEADATOMS);
            int headAtom1 = joinToInt(headAtomByte, 0, 2);
            int headAtom2 = joinToInt(headAtomByte, 2, 4);
            if (headAtom1 == head1 || headAtom1 == head2) {
                if (relatedAtoms.containsKey(headAtom2)) {
                    relatedAtoms.put(headAtom2, relatedAtoms.get(headAtom2) + 1);
                } else {
                    relatedAtoms.put(headAtom2, 1);
                }
            } else if (headAtom2 == head1 || headAtom2 == head2) {
                if (relatedAtoms.containsKey(headAtom1)) {
                    relatedAtoms.put(headAtom1, relatedAtoms.get(headAtom1) + 1);
                } else {
                    relatedAtoms.put(headAtom1, 1);
                }
            }
            markMultiCenterRelatedAtoms(relatedAtoms, currentMol, head1, head2, index);
        }
    }

    /**
     * Disables the bonds of atoms connected to both head atoms and marks these atoms as common atoms.
     * @param relatedAtoms the atom indices mapped to the number of connections to the head atoms
     * @param currentMol the molecule
     */
    private static void markMultiCenterRelatedAtoms(Map<Integer, Integer> relatedAtoms, SkcTreeNode currentMol, int head1, int head2, int index) {
        for (Entry<Integer, Integer> entry : relatedAtoms.entrySet()) {
            // An atom bonded to both heads gets its bonds to each head marked 9004 and the
            // multi-center index added to its 9013 list, which starts as {1, index}.
            // addNextProperty keeps the list free of repeats, so calling this again for the same
            // entries does not change it.
            if (entry.getValue() == 2) {
                removeBonds(entry.getKey(), head2, currentMol);
                removeBonds(entry.getKey(), head1, currentMol);
                if (currentMol.getChild(entry.getKey()).hasProperty(CXNConstants.MULTICENTER_RELATED)) {
                    addNextProperty(currentMol.getChild(entry.getKey()), (byte) index,
                            CXNConstants.MULTICENTER_RELATED);
                } else {
                    currentMol.getChild(entry.getKey()).addProperty(CXNConstants.MULTICENTER_RELATED, new byte[]{1, (byte) index});
                }
            }
        }
    }

    /*
    * Removes bonds between the two given atoms.
    */
    private static void removeBonds(int head1, int head2, SkcTreeNode currentMol) {
        // Bonds are matched in either direction, and every match is marked, duplicates included.
        for (SkcTreeNode node : currentMol.getChildrenWithType(ObjectTypes.BOND)) {
            byte[] headAtomByte = node.getProperty(BondConstants.HEADATOMS);
            int headAtom1 = joinToInt(headAtomByte, 0, 2);
            int headAtom2 = joinToInt(headAtomByte, 2, 4);
            if ((headAtom1 == head1 && headAtom2 == head2) || (headAtom1 == head2 && headAtom2 == head1)) {
                node.addProperty(CXNConstants.CROSSING_BOND, null);
            }
        }
    }

    /*
    * Add a byte value to a byte array pointed to by a property constant.
    * The first byte holds the number of values.
    */
    private static void addNextProperty(SkcTreeNode node, byte value, int propertyConstant) {
        // Byte 0 is the count and the values follow it. A value already present leaves the
        // property unchanged; otherwise it is appended and the count raised. For example, {1, 5}
        // plus 7 gives {2, 5, 7}, and adding 5 again changes nothing.
        byte[] values = node.getProperty(propertyConstant);
        // Starts at 1 so that the count byte is never mistaken for a stored value.
        for (int i = 1; i < values.length; i++) {
            if (values[i] == value) {
                return;
            }
        }
        int size = joinToInt(values, 0, 1);
        size++;
        byte[] newValues = new byte[size + 1];
        for (int i = 0; i < values.length; i++) {
            newValues[i] = values[i];
        }
        newValues[0] = (byte) size;
        newValues[newValues.length - 1] = value;
        node.addProperty(propertyConstant, newValues);
    }

    /**
     * Marks the atoms with their enhanced stereo type and disables the processed data blocks.
     *
     * @param currentMol the molecule
     */
    public static void markEnchancedStereo(SkcTreeNode currentMol) {
        // Children are handled in order, and each marking first clears 9009, 9010 and 9011 on the
        // atom, so a later block for the same atom replaces an earlier one.
        for (SkcTreeNode node : currentMol.getChildren()) {
            if (node.getType() == ObjectTypes.ATTACHED_DATA) {
                int type = joinToInt(node.getProperty(AttachedDataConstants.TYPE));
                if (type == 0) {
                    String name = readString(node.getProperty(AttachedDataConstants.NAME));
                    int atomIndex = joinToInt(node.getProperty(AttachedDataConstants.RELATIONS));
                    // MDL_STEABS needs an exact match, while the RAC and REL names are matched
                    // with contains.
                    if (name.equals("MDL_STEABS")) {
                        clearStereoProperties(currentMol.getChild(atomIndex));
                        currentMol.getChild(atomIndex).addProperty(CXNConstants.ABSENHANCEDSTEREO, null);
                        node.addProperty(CXNConstants.PARSED, null);
                    } else if (name.contains("MDL_STERAC")) {
                        // Only the last character of the name is parsed, so MDL_STERAC2 gives
                        // group 2. A name that does not end in a digit makes Byte.parseByte throw
                        // NumberFormatException.
                        byte order = Byte.parseByte(name.substring(name.length() - 1));
                        clearStereoProperties(currentMol.getChild(atomIndex));
                        currentMol.getChild(atomIndex).addProperty(CXNConstants.ANDENHANCEDSTEREO, new byte[]{order});
                        node.addProperty(CXNConstants.PARSED, null);
                    } else if (name.contains("MDL_STEREL")) {
                        byte order = Byte.parseByte(name.substring(name.length() - 1));
                        clearStereoProperties(currentMol.getChild(atomIndex));
                        currentMol.getChild(atomIndex).addProperty(CXNConstants.ORENHANCEDSTEREO, new byte[]{order});
                        node.addProperty(CXNConstants.PARSED, null);
                    }
                } else {
                    String name = readString(node.getProperty(AttachedDataConstants.NAME));
                    if (name.equals("SMMX:seqid")) {
                        node.addProperty(CXNConstants.PARSED, null);
                        // Only the first end (offset 0) of each bond with property 41 is marked.
                        // It gets 9010 with group 1 when the molecule has no type-19 child, and
                        // 9011 otherwise.
                        if (currentMol.getChildrenWithType(ObjectTypes.CHIRAL).size() == 0) {
                            for (SkcTreeNode bond : currentMol.getChildren()) {
                                if (bond.getType() == ObjectTypes.BOND && bond.hasProperty(BondConstants.STEREOINFORMATION)) {
                                    byte[] headAtomByte = bond.getProperty(BondConstants.HEADATOMS);
                                    int atomIndex = joinToInt(headAtomByte, 0, 2);
                                    clearStereoProperties(currentMol.getChild(atomIndex));
                                    currentMol.getChild(atomIndex).addProperty(CXNConstants.ANDENHANCEDSTEREO, new byte[]{1});
                                    node.addProperty(CXNConstants.PARSED, null);
                                }
                            }
                        } else {
                            for (SkcTreeNode bond : currentMol.getChildren()) {
                                if (bond.getType() == ObjectTypes.BOND && bond.hasProperty(BondConstants.STEREOINFORMATION)) {
                                    byte[] headAtomByte = bond.getProperty(BondConstants.HEADATOMS);
                                    int atomIndex = joinToInt(headAtomByte, 0, 2);
                                    clearStereoProperties(currentMol.getChild(atomIndex));
                                    currentMol.getChild(atomIndex).addProperty(CXNConstants.ABSENHANCEDSTEREO, new byte[]{0});
                                    node.addProperty(CXNConstants.PARSED, null);
                                }
                            }
                        }
                    } else if (name.equals("SMMX:mutagenesis site")) {
                        node.addProperty(CXNConstants.PARSED, null);
                    } else if (name.equals("SMMX:MDL_MARKUSH_SET")) {
                        node.addProperty(CXNConstants.PARSED, null);
                    }
                }
            } else if (node.getType() == ObjectTypes.CHIRAL) {
                for (SkcTreeNode bond : currentMol.getChildren()) {
                    if (bond.getType() == ObjectTypes.BOND && bond.hasProperty(BondConstants.STEREOINFORMATION)) {
                        byte[] headAtomByte = bond.getProperty(BondConstants.HEADATOMS);
                        int atomIndex = joinToInt(headAtomByte, 0, 2);
                        clearStereoProperties(currentMol.getChild(atomIndex));
                        currentMol.getChild(atomIndex).addProperty(CXNConstants.ABSENHANCEDSTEREO, new byte[]{0});
                    }
                }
            }
        }
    }

    private static void clearStereoProperties(SkcTreeNode node) {
        node.removeProperty(CXNConstants.ANDENHANCEDSTEREO);
        node.removeProperty(CXNConstants.ABSENHANCEDSTEREO);
        node.removeProperty(CXNConstants.ORENHANCEDSTEREO);
    }

    /**
     * Marks attached data blocks.
     *
     * @param currentMol the current molecule
     */
    public static void markAttachedDataForSgroups(SkcTreeNode currentMol) {
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Marking data sgroups in sgroups started in molecule: " + currentMol);
        }
        for (int i = 0; i < currentMol.getChildCount(); i++) {
            SkcTreeNode node = currentMol.getChild(i);
            // Only type-35 children whose property 250 is 1 are handled. Property 251 names the
            // target child, and the block is marked 9007 only when that target has type 34.
            if (node.getType() == ObjectTypes.ATTACHED_DATA && joinToInt(node.getProperty(AttachedDataConstants.RELATION_COUNT)) == 1) {
                int index = joinToInt(node.getProperty(AttachedDataConstants.RELATIONS));
                if (setAttachedDataProperties(index, currentMol, i)) {
                    node.addProperty(CXNConstants.PARSED, null);
                }
            }
        }
    }

    /*
     * Sets attached data property to the referenced sgroup and reports whether it was successful.
     * Returns with false if the referenced node is not an sgroup.
     */
    private static boolean setAttachedDataProperties(int sgroupIndex, SkcTreeNode currentMol, int attachedDataIndex){
        boolean set = false;
        if (currentMol.getChild(sgroupIndex).getType() == ObjectTypes.SGROUP) {
            if (currentMol.getChild(sgroupIndex).hasProperty(CXNConstants.HASDATA)) {
                addNextProperty(currentMol.getChild(sgroupIndex), (byte) attachedDataIndex, CXNConstants.HASDATA);
                set = true;
            } else {
                // The 9008 list uses the addNextProperty layout: a count byte, then the child
                // positions of the attached data blocks.
                currentMol.getChild(sgroupIndex).addProperty(CXNConstants.HASDATA, new byte[]{1, (byte) attachedDataIndex});
                set = true;
            }
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer(currentMol.getChild(sgroupIndex) + " is marked as having a attached data as a child.");
            }
        }
        return set;
    }

    /**
     * Finds the correspondences of the four rgroup attachmentpoints
     *
     * @param parent the parent of the molecule
     * @param values attachment point information
     * @return the attachment points in the order lmin, lmax, rmax, rmin, or null if not applicable
     */
    public static List<Integer> findCorrespondence(SkcTreeNode parent, byte[] values){
        // The returned values are record positions 1 to 4 in the order they appear in values, not
        // atom indices, so callers must map them back through the records. Returns null unless
        // there are exactly four records and none has a child flag of 1.
        List<Integer> attachAtoms = new ArrayList<Integer>();
        Map<Integer, Double> xCoordinates = new HashMap<Integer, Double>();
        Map<Integer, Double> yCoordinates = new HashMap<Integer, Double>();
        int count = values[0];
        if (count != 4){
            return null;
        }
        int pos = 2;
        for (int i = 0; i < count; i++) {
            // Each record is 7 bytes, as in markAbbreviationAttachmentPoints, and the crossing
            // bond field is skipped here.
            pos += 2;
            int attachAtomIndex = joinToInt(values, pos, pos + 2);
            pos += 4;
            int child = values[pos];
            pos++;
            if (child == 1) {
                return null;
            }
            SkcTreeNode atom = parent.getChild(attachAtomIndex);
            byte[] coordinates = atom.getProperty(AtomConstants.COORDINATE);
            // Property 22 stores x and y as the bit patterns of two 4-byte floats.
            double x = Float.intBitsToFloat(ConversionUtil.joinToInt(coordinates, 0, 4));
            double y = Float.intBitsToFloat(ConversionUtil.joinToInt(coordinates, 4, 8));
            xCoordinates.put(i+1, x);
            yCoordinates.put(i+1, y);
        }
        // Example: records at (0.5,2), (0.5,1), (3,2) and (3,1) give rmax=3 and rmin=4 by x, then
        // lmax=1 and lmin=2. The y swaps below turn this into lmin=1, lmax=2, rmin=3, rmax=4, so
        // the result is [1, 2, 4, 3].
        int lmin = 0, lmax = 0, rmin = 0, rmax = 0;
        //Find rmax
        double max = 0.0;
        // rmax is the record with the largest x and rmin the next largest. The remaining two form
        // the left side, and the first one found becomes lmax.
        for (int i = 1; i < 5; i++){
            if(xCoordinates.get(i) > max){
                max = xCoordinates.get(i);
                rmax = i;
            }
        }
        //Find rmin
        max = 0.0;
        for (int i = 1; i < 5; i++){
            if(xCoordinates.get(i) > max && i != rmax){
                max = xCoordinates.get(i);
                rmin = i;
            }
        }
        //Find lmin and lmax
        for (int i = 1; i < 5; i++){
            if(i != rmax && i != rmin){
                if (lmax != 0){
                    lmin = i;
                }else{
                    lmax = i;
                }
            }
        }
        //Switch if wrong sides
        if (yCoordinates.get(lmin) < yCoordinates.get(lmax)){
            int tmp = lmin;
            lmin = lmax;
            lmax= tmp;
        }
        if (yCoordinates.get(rmin) < yCoordinates.get(rmax)){
            int tmp = rmin;
            rmin = rmax;
            rmax = tmp;
        }
        attachAtoms.add(lmin);
        attachAtoms.add(lmax);
        attachAtoms.add(rmax);
        attachAtoms.add(rmin);
        return attachAtoms;
    }

    /**
     * Parses the relations to atoms and\or bonds.
     *
     * @param parent the parent of the molecule
     * @param values relations
     * @return map of the relations
     */
    public static Map<Integer, ContextType> parseRelations(SkcTreeNode parent, byte[] values) {
        Map<Integer, ContextType> relations = new HashMap<Integer, AttachedDataBuilder.ContextType>();
        // Each relation is a 2-byte child index. Repeated indices collapse into one map entry.
        for (int i = 0; i < values.length; i += 2) {
            int index = ConversionUtil.joinToInt(values, i, i + 2);
            if (parent.getChild(index).getType() == ObjectTypes.ATOM) {
                relations.put(index, ContextType.ATOM);
            } else if (parent.getChild(index).getType() == ObjectTypes.BOND) {
                byte[] type = parent.getChild(index).getProperty(BondConstants.BONDTYPE);
                // A bond without property 40 is treated as type 1.
                if (type == null) {
                    type = new byte[]{1};
                }
                // Bond types are compared with BondType ordinals, so the result depends on the
                // declaration order of BondType.
                if (ConversionUtil.joinToInt(type) == BondType.SINGLE.ordinal()) {
                    relations.put(index, ContextType.SINGLEBOND);
                } else if (ConversionUtil.joinToInt(type) == BondType.DOUBLE.ordinal()) {
                    relations.put(index, ContextType.DOUBLEBOND);
                }else{
                    relations.put(index, ContextType.BOND);
                }
            } else if (values.length == 2) {
                relations.put(index, ContextType.GROUP);
            }
        }
        return relations;
    }

    /**
     * Checks the context of an attached data.
     *
     * @param parent the parent of the molecule
     * @param relations relations to atoms\bonds
     * @return the context type
     */
    public static ContextType checkContext(SkcTreeNode parent, Map<Integer, ContextType> relations) {
        // Several relations give a bond context only for exactly two atoms plus the bond that
        // joins them, and anything else is GROUP. A single relation returns its own type. The map
        // must not be empty, because next() on an empty map's iterator throws
        // NoSuchElementException.
        if (relations.size() > 1) {
            ContextType bondContextType = checkBondContext(parent, relations);
            if (bondContextType != null) {
                return bondContextType;
            }
            return ContextType.GROUP;
        } else {
            return relations.values().iterator().next();
        }
    }

    /*
     * Checks if the context is at bond
     */
    private static ContextType checkBondContext(SkcTreeNode parent, Map<Integer, ContextType> relations) {
        // Returns the bond's type only when the three entries are two atoms and one bond and the
        // atoms are that bond's two ends, in either order. A third atom or a GROUP entry gives
        // null.
        if (relations.size() != 3) {
            return null;
        }
        int atomCount = 0;
        int atoms[] = new int[2];
        int bond = -1;
        ContextType bondContextType = null;
        for (Entry<Integer, ContextType> entry : relations.entrySet()) {
            ContextType value = entry.getValue();
            if (value == ContextType.ATOM) {
                if (atomCount == 2) {
                    return null;
                }
                atoms[atomCount++] = entry.getKey();
            } else if (value == ContextType.BOND || value == ContextType.SINGLEBOND || value == ContextType.DOUBLEBOND) {
                bond = entry.getKey();
                bondContextType = value;
            } else {
                return null;
            }
        }
        if (bond != -1) {
            byte[] bondAtoms = parent.getChild(bond).getProperty(BondConstants.HEADATOMS);
            int atom1 = joinToInt(bondAtoms, 0, 2);
            int atom2 = joinToInt(bondAtoms, 2, 4);
            if ((atoms[0] == atom1 && atoms[1] == atom2) || (atoms[0] == atom2 && atoms[1] == atom1)) {
                return bondContextType;
            }
        }
        return null;
    }

    /**
     * Finds the real attachment points of the abbreviations
     *
     * @param node the molecule
     * @param attachmentAtomIndexes the list of the attachment point indeicieses
     */
    public static void findThirdAP(SkcTreeNode node, List<Integer> attachmentAtomIndexes) {
        //All attachment point must be at N or C.
        for (int i = 0; i < attachmentAtomIndexes.size(); i++) {
            // The first atom that is not C or N is set to -1 and the method returns at once,
            // leaving the other entries as they were.
            String symbol = readString(node.getChild(attachmentAtomIndexes.get(i)).getProperty(AtomConstants.SYMBOL));
            if (!symbol.equals("C") && !symbol.equals("N")) {
                attachmentAtomIndexes.set(i, -1);
                return;
            }
        }
        List<Integer> stereoBondsAtoms = new ArrayList<Integer>();
        for (SkcTreeNode bond : node.getChildrenWithType(ObjectTypes.BOND)) {
            if (bond.hasProperty(BondConstants.STEREOINFORMATION)) {
                byte[] headAtomByte = bond.getProperty(BondConstants.HEADATOMS);
                stereoBondsAtoms.add(joinToInt(headAtomByte, 0, 2));
                stereoBondsAtoms.add(joinToInt(headAtomByte, 2, 4));
            }
        }
        // Entries keep their positions, and any entry without a qualifying bond is set to -1.
        // Callers therefore test for -1 rather than for list length.
        List<Integer> realAP = new ArrayList<Integer>();
        //An attachment atom is a real AP if a plain, enabled bond connects it to an atom of a stereo bond
        for (SkcTreeNode bond : node.getChildrenWithType(ObjectTypes.BOND)) {
            // Bonds with property 40 or marked 9004 are skipped.
            if (bond.hasProperty(BondConstants.BONDTYPE) || bond.hasProperty(CXNConstants.CROSSING_BOND)) {
                continue;
            }
            byte[] headAtomByte = bond.getProperty(BondConstants.HEADATOMS);
            int atNo1 = joinToInt(headAtomByte, 0, 2);
            int atNo2 = joinToInt(headAtomByte, 2, 4);
            for (int i = 0; i < attachmentAtomIndexes.size(); i++) {
                if (attachmentAtomIndexes.get(i) == atNo1 && stereoBondsAtoms.contains(atNo2)) {
                    realAP.add(attachmentAtomIndexes.get(i));
                    break;
                }
                if (attachmentAtomIndexes.get(i) == atNo2 && stereoBondsAtoms.contains(atNo1)) {
                    realAP.add(attachmentAtomIndexes.get(i));
                    break;
                }
            }
        }

        for (int i = 0; i < attachmentAtomIndexes.size(); i++) {
            if (!realAP.contains(attachmentAtomIndexes.get(i))) {
                attachmentAtomIndexes.set(i, -1);
            }
        }
    }

    /**
     * Scales Marvin coordinates to Beldetia coordinates
     *
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     * @return coordinates scaled by SKC default value
     */
    public static DPoint3 scale(double x, double y,double z) {
        // One unit is 129.8 SKC units around the origin (1435, 959), and y is negated. For
        // example, (1564.8, 829.2) becomes (1.0, 1.0), and z passes through unchanged.
        double x_m = (x - HelperConstants.X_OFFSET) / HelperConstants.BONDLENGTH_SCALE_FACTOR;
        double y_m = -(y - HelperConstants.Y_OFFSET) / HelperConstants.BONDLENGTH_SCALE_FACTOR;
        return new DPoint3(x_m, y_m, z);
    }

    /*
     * Reads a string from UTF-8 encoded properties.
     * The first (offset 0) byte is used for the length of the string.
     */
    public static String readString(byte[] values) {
        // The first byte is skipped and everything after it is decoded, so the length byte is
        // never checked against the array size. For example, {3, 'a', 'b', 'c'} gives "abc". An
        // empty array makes copyOfRange throw IllegalArgumentException.
        return new String(Arrays.copyOfRange(values, 1, values.length), Charset.forName("UTF-8"));
    }

    /*
     * Reads a string until zero byte occurs.
     */
    public static String readFont(byte[] values) {
        int end = 0;
        // Stops at the first zero byte, so {'A', 'r', 'i', 'a', 'l', 0, ...} gives "Arial".
        for (int i = 0; i < values.length; i++) {
            if (values[i] == 0) {
                end = i;
                break;
            }
        }
        return new String(Arrays.copyOfRange(values, 0, end), Charset.forName("UTF-8"));
    }

    /*
     * Reads the characters from the datablock.
     */
    public static String readDataText(byte[] values, int start, int lenght) {
        byte[] dataText = new byte[lenght];
        int index = 0;
        // Characters sit in the first byte of each 2-byte cell, and the second byte is the style
        // index read by readTextSyteIndexes. For example, start 4 and length 3 read bytes 4, 6 and
        // 8. The array must hold at least start + 2 * length bytes.
        for (int i = start; i < start + lenght * 2; i += 2) {
            dataText[index] = values[i];
            index++;
        }
        return new String(dataText);
    }

    /*
     *  Reads the style idicies for a text with a given length.
     */
    public static int[] readTextSyteIndexes(byte[] values, int start, int lenght) {
        int styleIndexes[] = new int[lenght];
        int index = 0;
        for (int i = start; i < start + lenght * 2; i += 2) {
            // Negative style bytes, meaning 0x80 and above, become 0.
            styleIndexes[index] = values[i + 1] < 0 ? 0 : values[i + 1];
            index++;
        }
        return styleIndexes;
    }

    /**
     * Checks if a molecule is a Markush structure.
     */
    public static boolean isItMarkushStructure(SkcTreeNode root) {
        for ( SkcTreeNode node : root.getChildren() ){
            if ( isItRgDefinition(node) ){
                return true;
            }
        }
        return false;
    }

    public static boolean isItRgDefinition(SkcTreeNode node) {
        // hasProperty is checked first, so property 59 is only indexed when it is present.
        return (node.getType() == ObjectTypes.MOLECULE && node.hasProperty(ObjectTypes.RGROUP_DEFINITION) && node.getProperty(ObjectTypes.RGROUP_DEFINITION)[0] == 2);
    }

    /**
     * Reads molecule name.
     */
    public static String readMoleculeName(SkcTreeNode node){
        // A node without property 64 gives an empty string, never null.
        if (node.hasProperty(HeaderConstants.MOLECULE_NAME)) {
            return readString(node.getProperty(HeaderConstants.MOLECULE_NAME));
        }
        return "";
    }

    /**
     * Check for reaction.
     */
    public static boolean isItReaction(SkcTreeNode node){
        // Zero arrows and several arrows both give false.
        return countArrows(node) == 1;
    }

    /*
     *  Counts the arrows, the structure is a reaction if it has only one arrow.
     */
    private static int countArrows(SkcTreeNode root){
        // Type-14 children are counted at the top level and one level down inside type-12
        // children; deeper nesting is not searched.
        int arrowCount = 0;
        for (SkcTreeNode node : root.getChildren()) {
            if (node.getType() == ObjectTypes.RXN_ARROW) {
                arrowCount++;
            } else if (node.getType() == ObjectTypes.MOLECULE) {
                for (SkcTreeNode childNode : node.getChildren()) {
                    if (childNode.getType() == ObjectTypes.RXN_ARROW) {
                        arrowCount++;
                    }
                }
            }
        }
        return arrowCount;
    }

    /**
     * Utility method that parses i.e. text color within text blocks
     * @param values the red, green and blue bytes
     * @return  color of the text
     */
    public static Color parseColor(byte[] values){
        // One byte each for red, green and blue, at offsets 0, 1 and 2.
        int r = joinToInt(values, 0, 1);
        int g = joinToInt(values, 1, 2);
        int b = joinToInt(values, 2, 3);
        return new Color(r, g, b);
    }

    /**
     * Utility method that parses i.e. text font within text blocks
     * @param values the font name, size and style bytes
     * @return font of the text
     */
    public static Font parseFont(byte[] values){
        // Byte 0 is the name length n, bytes 1..n hold the UTF-8 name, then come a 2-byte size in
        // tenths and a 1-byte style. The copy keeps the length byte because readString drops the
        // first byte. For example, n = 5 puts the size at bytes 6-7 and the style at byte 8.
        int byteCount = 0;
        int typeLength = joinToInt(values, byteCount++, byteCount);
        String fontType = readString(Arrays.copyOfRange(values, byteCount - 1, byteCount + typeLength));
        byteCount += typeLength;
        // Integer division truncates, so 120 and 125 both give 12.
        int fontSize = joinToInt(values, byteCount, byteCount + 2) / 10;
        byteCount += 2;
        int italicBoldUnderLine = joinToInt(values, byteCount++, byteCount);
        int fontStyle = convertFontStyle(italicBoldUnderLine);
        return new Font(fontType, fontStyle, fontSize);
    }

    /**
     * Convert thickness from SKC to mrv format.
     * @param thickness     the thickness value to scale
     * @return the thickness value in mrv format
     */
    public static double scaleThickness(double thickness){
        // An SKC thickness of 0.7 maps to 0.0625, so 1.4 gives 0.125.
        return thickness / 0.7 * 0.0625;
    }

    /**
     * Convert bond thickness from SKC to mrv format.
     * @param thickness     the thickness value to scale
     * @return the thickness value in mrv format
     */
    public static double scaleBondThickness(double thickness){
        // Unlike scaleThickness there is no division by 0.7, so 1 gives 0.0625.
        return thickness * 0.0625;
    }

    public static double scaleArrowLength(double arrowLength) {
        // A length of 20 maps to 0.6, so 30 gives 0.9.
        return arrowLength / 20.0 * 0.6;
    }

    public static double scaleArrowWidth(double arrowWidth) {
        // A width of 10 maps to 0.4, so 5 gives 0.2.
        return arrowWidth / 10.0 * 0.4;
    }

    /**
     * Swaps in place, so the array needs at least two elements.
     */
    public static void swapPoints(DPoint3[] arrowEndPoints) {
        final DPoint3 temp = arrowEndPoints[0];
        arrowEndPoints[0] = arrowEndPoints[1];
        arrowEndPoints[1] = temp;
    }

    /**
     * Returns the signed angle in degrees swept at center from start through middle to end. Each
     * part comes from the law of cosines on squared distances, cos = (a² + c² - b²) / (2ac). For
     * example, center (0,0), start (1,0), middle (0,1) and end (-1,0) give 90 + 90 = 180 before
     * the sign. The sum of two acos values lies between 0 and 360.
     */
    public static double calculateAngle(DPoint3 start, DPoint3 end, DPoint3 middle, DPoint3 center) {
        double startToMiddle = getSquareDifference(start, middle);
        double endToMiddle = getSquareDifference(end, middle);
        final double centerToStart = getSquareDifference(center, start);
        final double centerToEnd = getSquareDifference(center, end);
        final double centerToMiddle = getSquareDifference(center, middle);
        final double dividendStart = centerToStart + centerToMiddle - startToMiddle;
        // If center coincides with start, end or middle, a divider is zero and the angle becomes
        // NaN.
        final double dividerStart = Math.sqrt(centerToStart * centerToMiddle) * 2;
        final double dividendEnd = centerToEnd + centerToMiddle - endToMiddle;
        final double dividerEnd = Math.sqrt(centerToEnd * centerToMiddle) * 2;
        final DPoint3 start_scaled = SkcParserUtil.scale(start.x, start.y, 0);
        final DPoint3 end_scaled = SkcParserUtil.scale(end.x, end.y, 0);
        final DPoint3 middle_scaled = SkcParserUtil.scale(middle.x, middle.y, 0);
        final DPoint3 center_scaled = SkcParserUtil.scale(center.x, center.y,0);
        double angle = 0;
        // The sign uses scaled coordinates, whose y axis points the other way, so middle_scaled.y
        // >= center_scaled.y means middle.y <= center.y in the raw input. The sign flips when
        // middle is on the other side or when start lies to the right of end.
        if ((middle_scaled.y - center_scaled.y) >= 0) {
            if ((start_scaled.x - end_scaled.x) <= 0) {
                angle = Math.toDegrees(Math.acos(dividendStart / dividerStart)
                        + Math.acos(dividendEnd / dividerEnd));
            } else {
                angle = -Math.toDegrees(Math.acos(dividendStart / dividerStart)
                        + Math.acos(dividendEnd / dividerEnd));
            }
        } else {
            if ((start_scaled.x - end_scaled.x) <= 0) {
                angle = -Math.toDegrees(Math.acos(dividendStart / dividerStart)
                        + Math.acos(dividendEnd / dividerEnd));
            } else {
                angle = Math.toDegrees(Math.acos(dividendStart / dividerStart)
                        + Math.acos(dividendEnd / dividerEnd));
            }
        }
        return angle;
    }

    private static double getSquareDifference(DPoint3 first, DPoint3 second) {
        final double x = first.x - second.x;
        final double y = first.y - second.y;
        return x * x + y * y;
    }

    /*
     * Converts the flags to font style.
     */
    private static int convertFontStyle(int italicBoldUnderLine) {
        // Values 4 to 7 map like 0 to 3, so the bit worth 4 never changes the style. Any other
        // value gives PLAIN.
        int style = 0;
        if (italicBoldUnderLine == 0) {
            style = Font.PLAIN;
        } else if (italicBoldUnderLine == 1) {
            style = Font.BOLD;
        } else if (italicBoldUnderLine == 2) {
            style = Font.ITALIC;
        } else if (italicBoldUnderLine == 3) {
            style = Font.BOLD + Font.ITALIC;
        } else if (italicBoldUnderLine == 4) {
            style = Font.PLAIN;
        } else if (italicBoldUnderLine == 5) {
            style = Font.BOLD;
        } else if (italicBoldUnderLine == 6) {
            style = Font.ITALIC;
        } else if (italicBoldUnderLine == 7) {
            style = Font.BOLD + Font.ITALIC;
        }
        return style;
    }

    /**
     * Checks if a node has a bracket coordinate property whose first two points differ.
     *
     * @param node the root node of the document
     * @return true if it has a bracket coordinate property with different points, false otherwise
     */
    public static boolean hasDifferentBracketCoordinates(SkcTreeNode node) {
        // Only the first property with key 242 is used, and only its first two points are
        // compared, through DPoint3.equals.
        final Iterator<Entry<Integer, byte[]>> propertyIterator = node.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            final Entry<Integer, byte[]> entry = propertyIterator.next();
            if (entry.getKey() == SgroupConstants.BRACKET_COORDINATE) {
                return parseDifferentCoordinates(entry.getValue());
            }
        }
        return false;
    }

    /**
     * Reads the bracket coordinate values.
     *
     * @param value the property value which contains the bracket coordinates
     * @return true if the first two points differ, false otherwise
     */
    private static boolean parseDifferentCoordinates(byte[] value) {
        DPoint3[] coords = parseBracketCoordinates(value);
        return !coords[0].equals(coords[1]);
    }

    /**
     * Parses bracket coordinate values
     * @param   values      SPECIAL property values
     * @return  parsed bracket coordinate values to beldetia format
     */
    public static DPoint3[] parseBracketCoordinates(byte[] values){
        // Reads four points of 4 bytes each after a skipped first byte. Point i has x at bytes
        // 1+4i..2+4i and y at 3+4i..4+4i, so point 2 uses bytes 9-10 and 11-12. values needs at
        // least 17 bytes, and the raw integers are passed through scale.
        final int nPoints = 4;
        double[] x = new double[nPoints], y = new double[nPoints];
        for (int i=0; i<nPoints; i++){
            int start = 4*i;
            x[i] = ConversionUtil.joinToInt(values, start+1, start+3);
            y[i] = ConversionUtil.joinToInt(values, start+3, start+5);
        }
        DPoint3[] points = new DPoint3[nPoints];
        for (int i=0; i<nPoints; i++){
            points[i] = SkcParserUtil.scale(x[i], y[i], 0);
        }
        return points;
    }

    /**
     * Checks if there are abbreviations with more than 2 attachment atoms
     * @param mol the molecule being imported
     * @throws MolFormatException thrown if there is a non-supported abbreviation present in the molecule
     */
    public static void checkNonsupportedAbbreviations(SkcTreeNode mol) throws MolFormatException {
        for (int i = 0; i < mol.getChildCount(); i++) {
            if (isNonsupportedAbbreviation(mol.getChild(i), mol)) {
                throw new MolFormatException("Abbreviations with more than two attachment atoms not yet supported");
            }
        }
    }

    /**
     * Whether the child of mol is an abbreviation with more than two attachment atoms: refused
     * without "Fsg", lifted into plain atoms with it.
     */
    static boolean isNonsupportedAbbreviation(SkcTreeNode atom, SkcTreeNode mol) {
        // Only type-33 children that have children of their own and no 9000 are checked.
        // Property 60 holds a count byte followed by 2-byte bond indices at offsets 1 + 2j.
        // Bonds to a leaving group are not counted, so three listed bonds with one of them to
        // a leaving group still pass.
        if (!atom.hasProperty(CXNConstants.LEAVING_GROUP) && atom.getType() == ObjectTypes.ATOM && atom.getChildCount() != 0) {
            final int attachmentCount = ConversionUtil.joinToInt(atom.getProperty(SuperAtomConstants.ATTACHMENT_BONDS), 0, 1);
            if (attachmentCount > 2) {
                int realBondCount = 0;
                for (int j = 0; j < attachmentCount; j++) {
                    int bondIdx = ConversionUtil.joinToInt(atom.getProperty(SuperAtomConstants.ATTACHMENT_BONDS), j * 2 + 1, j * 2 + 3);
                    if (!isLeavingGroupBond(bondIdx, mol)) {
                        realBondCount++;
                    }
                }
                return realBondCount > 2;
            }
        }
        return false;
    }

    /*
     * Looks for the bond at the given child index, and checks if it connects to a leaving group node.
     * It returns true if it does.
     */
    private static boolean isLeavingGroupBond(int bondIndex, SkcTreeNode currentMol) {
        // currentBond advances for every child, so bondIndex is a child position, and the child
        // found there is tested only when it has type 32.
        int currentBond = 0;
        for (SkcTreeNode node : currentMol.getChildren()) {
            if (node.getType() == ObjectTypes.BOND && currentBond == bondIndex) {
                byte[] headAtomByte = node.getProperty(BondConstants.HEADATOMS);
                int atom1 = joinToInt(headAtomByte, 0, 2);
                int atom2 = joinToInt(headAtomByte, 2, 4);
                SkcTreeNode node1 = currentMol.getChild(atom1);
                SkcTreeNode node2 = currentMol.getChild(atom2);
                if (SkcSuperAtomParser.checkLeavingGroup(node1) || SkcSuperAtomParser.checkLeavingGroup(node2)) {
                    return true;
                }
            }
            currentBond++;
        }
        return false;
    }

    /**
     * Reads the crossing bond indices.
     * @param values    the properties of the sgroup
     * @return  the list of crossing bond indices
     * @throws MolFormatException thrown if an invalid index is read
     */
    public static List<Integer> getCrossingBondIndices(byte[] values) throws MolFormatException {
        int bondIndex = -1;
        List<Integer> bondIndices = new ArrayList<Integer>();
        // Byte 0 is skipped and 2-byte bond indices follow, so {2, a, a, b, b} gives two indices.
        // An index of 0xFFFF is rejected.
        for (int i = 1; i < values.length; i += 2) {
            bondIndex = joinToInt(values, i, i + 2);
            if (bondIndex == 0xFFFF) {
                throw new MolFormatException("Invalid attachment point information.");
            }
            bondIndices.add(bondIndex);
        }
        return bondIndices;
    }

    /**
     * Cleans up the erroneously created abbreviation nodes by creating and attaching a new
     * atom node for every attachment atom.
     *
     * @param attachmentAtomIndices     the attachment atom indices
     * @param crossingBondIndices       the indices of the crossing bonds
     * @param superAtomNode             the current abbreviation block
     * @param superAtomIndex            the index of the abbreviation atom in its parent
     * @return                          the mapping from old indices to new ones
     * @throws MolFormatException       thrown if an invalid index is read
     */
    public static Map<Integer, Integer> fixWrongAbbreviationNodes(List<Integer> attachmentAtomIndices,
                                                                  List<Integer> crossingBondIndices, SkcTreeNode superAtomNode,
                                                                  int superAtomIndex) throws MolFormatException {
        // Maps each attachment atom's index inside superAtomNode to the index of its clone in the
        // parent. The two lists are read in parallel by position, so attachmentAtomIndices needs
        // at least as many entries as crossingBondIndices.
        final Map<Integer, Integer> indices = new HashMap<Integer, Integer>();
        final SkcTreeNode parent = superAtomNode.getParent();
        //Checks if the attached bond is connected to the current atom by head or tail. and clones the current atom if it has not been cloned yet.
        for (int i = 0; i < crossingBondIndices.size(); i++) {
            final int crossingBond = crossingBondIndices.get(i);
            SkcTreeNode atom = null;
            final int attachmentAtom = attachmentAtomIndices.get(i);
            boolean added = false;
            // An atom shared by several crossing bonds is cloned only once, and later bonds reuse
            // the recorded index.
            if (indices.containsKey(attachmentAtom)) {
                added = true;
            } else {
                atom = superAtomNode.getChild(attachmentAtom);
            }
            final SkcTreeNode bond = parent.getChild(crossingBond);
            int atomIndex = -1;
            if (added) {
                atomIndex = indices.get(attachmentAtom);
            } else {
                final SkcTreeNode newAtom = copyNode(atom);
                // liftAtoms skips atoms carrying 9000, so this original is not cloned a second
                // time when liftAtoms runs afterwards.
                atom.addProperty(CXNConstants.LEAVING_GROUP, null);
                parent.addChild(newAtom);
                // The clone is appended, so its index is the new child count minus one; a parent
                // with 10 children puts it at 10.
                indices.put(attachmentAtom, parent.getChildCount() - 1);
                atomIndex = parent.getChildCount() - 1;
            }
            final byte[] headAtoms = bond.getProperty(BondConstants.HEADATOMS);
            final int atNo1 = ConversionUtil.joinToInt(headAtoms, 0, 2);
            final int atNo2 = ConversionUtil.joinToInt(headAtoms, 2, 4);
            final byte[] atomBytes = new byte[2];
            ConversionUtil.joinToBytes(atomBytes, atomIndex);
            // Only the bond end equal to superAtomIndex is redirected to the clone, and a crossing
            // bond that touches neither end is rejected.
            if (atNo1 == superAtomIndex) {
                headAtoms[0] = atomBytes[0];
                headAtoms[1] = atomBytes[1];
            } else if (atNo2 == superAtomIndex) {
                headAtoms[2] = atomBytes[0];
                headAtoms[3] = atomBytes[1];
            } else {
                throw new MolFormatException("Invalid atom information.");
            }
        }
        return indices;
    }

    /*
     * Clones a node.
     */
    private static SkcTreeNode copyNode(SkcTreeNode node) {
        final SkcTreeNode newNode = new SkcTreeNode(node.getType());
        Iterator<Entry<Integer, byte[]>> iterator = node.getPropertyIterator();
        while (iterator.hasNext()) {
            Entry<Integer, byte[]> entry = iterator.next();
            newNode.addProperty(entry.getKey(), entry.getValue());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            newNode.addChild(node.getChild(i));
        }
        return newNode;
    }

    /**
     * Elevates the atoms that belong to a sgroup with more than 2 attachment points to the atom block.
     * They are cloned so that the erroneous abbreviation block can be built.
     * @param superAtomNode the abbreviation node whose atoms are lifted
     * @return the mapping from old atom indices to new ones
     */
    public static Map<Integer, Integer> liftAtoms(SkcTreeNode superAtomNode) {
        final Map<Integer, Integer> indices = new HashMap<Integer, Integer>();
        final List<SkcTreeNode> children = superAtomNode.getChildren();
        final SkcTreeNode parent = superAtomNode.getParent();
        // Keys are positions among all children of superAtomNode, matching the atom indices stored
        // in bonds of that block. Values are indices in the parent after appending.
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode node = children.get(i);
            if (node.getType() == ObjectTypes.ATOM && !node.hasProperty(CXNConstants.LEAVING_GROUP)) {
                final SkcTreeNode atom = copyNode(node);
                // The original is marked so that the same atom is never lifted twice.
                node.addProperty(CXNConstants.LEAVING_GROUP, null);
                parent.addChild(atom);
                indices.put(i, parent.getChildCount() - 1);
            }
        }
        return indices;
    }

    /**
     * Elevates the bonds that belong to a sgroup with more than 2 attachment points to the parent block.
     * They are cloned so that the erroneous abbreviation block can be built.
     * @param superAtomNode     defines the abbreviation block
     * @param indices           the mapping from old atom indices to new ones
     * @throws MolFormatException thrown if an invalid atom index is read
     */
    public static void liftBonds(SkcTreeNode superAtomNode, Map<Integer, Integer> indices) throws MolFormatException {
        final List<SkcTreeNode> children = superAtomNode.getChildren();
        final SkcTreeNode parent = superAtomNode.getParent();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode node = children.get(i);
            // Each bond without 9004 is copied, the original is marked 9004, and both ends are
            // remapped through indices before the copy is appended to the parent.
            if (node.getType() == ObjectTypes.BOND && !node.hasProperty(CXNConstants.CROSSING_BOND)) {
                final SkcTreeNode bond = copyNode(node);
                node.addProperty(CXNConstants.CROSSING_BOND, null);
                final byte[] headAtoms = bond.getProperty(BondConstants.HEADATOMS);
                final int atNo1 = ConversionUtil.joinToInt(headAtoms, 0, 2);
                final int atNo2 = ConversionUtil.joinToInt(headAtoms, 2, 4);
                final byte[] atom1Bytes = new byte[2];
                final byte[] atom2Bytes = new byte[2];
                // If either end is not in indices, the block is rejected.
                if (indices.containsKey(atNo1) && indices.containsKey(atNo2)) {
                    ConversionUtil.joinToBytes(atom1Bytes, indices.get(atNo1));
                    ConversionUtil.joinToBytes(atom2Bytes, indices.get(atNo2));
                } else {
                    throw new MolFormatException("Invalid atom information.");
                }

                headAtoms[0] = atom1Bytes[0];
                headAtoms[1] = atom1Bytes[1];
                headAtoms[2] = atom2Bytes[0];
                headAtoms[3] = atom2Bytes[1];
                parent.addChild(bond);
                final SkcTreeNode a1 = parent.getChild(indices.get(atNo1));
                final SkcTreeNode a2 = parent.getChild(indices.get(atNo2));
                // An end atom with children carries a list of attachment bonds in property 60,
                // which is rewritten from the old position i to the index of the appended bond.
                if (a1.getChildCount() > 0) {
                    fixAttachmentbonds(i, parent.getChildCount() - 1, a1);
                }
                if (a2.getChildCount() > 0) {
                    fixAttachmentbonds(i, parent.getChildCount() - 1, a2);
                }
            }
        }
    }

    /*
     * Updates the attachment point information of the abbreviation.
     */
    private static void fixAttachmentbonds(int oldIndex, int newIndex, SkcTreeNode superAtomNode) throws MolFormatException {
        final byte[] attachmentBonds = superAtomNode.getProperty(SuperAtomConstants.ATTACHMENT_BONDS);
        final byte[] indexBytes = new byte[2];
        ConversionUtil.joinToBytes(indexBytes, newIndex);
        final int attachBondSize = ConversionUtil.joinToInt(attachmentBonds, 0, 1);
        // Rejects more than two attachment bonds before changing anything. The layout is a count
        // byte followed by 2-byte bond indices, as in {2, a, a, b, b}, and every entry equal to
        // oldIndex is replaced.
        if (attachBondSize > 2) {
            throw new MolFormatException("Abbreviations with more than two attachment atoms not yet supported.");
        }
        for (int i = 1; i < attachmentBonds.length; i += 2) {
            final int bondIndex = ConversionUtil.joinToInt(attachmentBonds, i, i + 2);
            if (bondIndex == oldIndex) {
                attachmentBonds[i] = indexBytes[0];
                attachmentBonds[i + 1] = indexBytes[1];
            }
        }
    }
}
