/*
 * Turns one super-atom node of an SKC tree into a single abbreviated-group atom of the main
 * molecule, or returns null when its Sgroup marks it as a leaving group. parse builds the
 * abbreviation's inner structure first: parseChildren finds the attachment points, parses the
 * node's children with SkcMoleculeParser into the abbreviation builder, and registers
 * leaving-group builders, recording attachAtomIndexes and thirdAP along the way. The abbreviation
 * atom is then created and each property of the node is applied to it. parseAttachBonds relies on
 * the fields set earlier and writes attachment slot numbers onto the parent's crossing-bond nodes.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.AbbreviationBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.GraphicalAbbreviationAtomBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.skcimport.Constants.AtomConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.BondConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.CXNConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SgroupConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SgroupTypes;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SuperAtomConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.marvin.io.util.ImportUtil;
import beldetia.struc.DPoint3;
import beldetia.util.ConversionUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SkcSuperAtomParser<A, B> {
    private final transient SkcTreeNode superAtomNode;
    private final transient StructureBuilderFactory<A, B> factory;

    //the main molecule builder
    private final transient MoleculeBuilder<A, B> molBuilder;
    /**
     * Created in parse only after parseChildren has built the abbreviation; every property handler
     * writes to it, so none of them may run earlier.
     */
    private transient AbbreviationAtomBuilder<A> abbrevAtomBuilder;

    /**
     * Attachment slot that is neither turned into a leaving group nor given an attachment-bond
     * number. It stays -1 unless an amino-acid group with three attachment points has a slot set
     * to -1 by findThirdAP.
     */
    private transient int thirdAP = -1;

    /**
     * Position of this node among its parent's children, compared with the two atom numbers in
     * each crossing bond's HEADATOMS.
     */
    private final transient int nodeIndex;

    /**
     * One entry per attachment slot, filled by markAbbreviationAttachmentPoints; the entries are
     * keys into the atom map returned by SkcMoleculeParser.
     */
    private transient List<Integer> attachAtomIndexes;

    public static final Logger LOGGER = Logger.getLogger(SkcSuperAtomParser.class.getName());

    public SkcSuperAtomParser(SkcTreeNode node, MoleculeBuilder<A, B> creator, StructureBuilderFactory<A, B> factory,
            int index) {
        this.factory = factory;
        this.molBuilder = creator;
        this.superAtomNode = node;
        this.nodeIndex = index;
        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("SkcSuperAtomParser created with object " + node);
        }
    }

    public A parse() throws MolFormatException {
        // A leaving group yields no atom, and checkLeavingGroup has already tagged the parent's
        // crossing bonds as a side effect.
        if (checkLeavingGroup(superAtomNode)) {
            LOGGER.finer("is leaving group");
            return null;
        }
        AbbreviationBuilder<A, B> abbrevBuilder = factory.createAbbreviationBuilder();
        String alias = SkcParserUtil.readString(superAtomNode.getProperty(AtomConstants.ALIAS));
        abbrevBuilder.setLabel(alias);
        parseChildren(abbrevBuilder);
        abbrevAtomBuilder = molBuilder.createAbbrevAtomBuilder(abbrevBuilder.construct());

        // The ALIAS value was already used as the abbreviation's label; in this loop it also sets
        // the atom's left and right names.
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = superAtomNode.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            switch (entry.getKey()) {
                case AtomConstants.ALIAS:
                    parseAlias(entry.getValue());
                    break;
                case AtomConstants.COORDINATE:
                    parseCoordinate(entry.getValue());
                    break;
                case SuperAtomConstants.ATTACHMENT_BONDS:
                    parseAttachBonds(entry.getValue());
                    break;
                case AtomConstants.COLOR:
                    parseColor(entry.getValue());
                    break;
                case AtomConstants.FONT:
                    parseFont(entry.getValue());
                    break;
                default:
                    break;
            }
        }

        return abbrevAtomBuilder.add();
    }

    /**
     * Static, so it can be called without a parser. Returns true at the first SGROUP child of type
     * ST_SUPERATOM whose superatom type reads "LGRP", after marking the crossing bonds. A missing
     * superatom type is skipped rather than read.
     */
    static boolean checkLeavingGroup(SkcTreeNode superAtomSgroupNode) {
        for (SkcTreeNode node : superAtomSgroupNode.getChildrenWithType(ObjectTypes.SGROUP)) {
            int type = ConversionUtil.joinToInt(node.getProperty(SgroupConstants.TYPE));
            if (type == SgroupTypes.ST_SUPERATOM) {
                final byte[] stype = node.getProperty(SgroupConstants.SUPERATOM_TYPE);
                if (stype != null) {
                    String prop = SkcParserUtil.readString(stype);
                    if ("LGRP".equals(prop)) {
                        setLeavingGroupBonds(superAtomSgroupNode);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * ATTACHMENT_BONDS has one leading byte, then a two-byte index per bond into the parent's
     * children; for example, a 5-byte value gives indices from bytes 1-3 and 3-5. Each indexed
     * bond gets a CROSSING_BOND property with a null value.
     */
    private static void setLeavingGroupBonds(SkcTreeNode superAtomSgroupNode) {
        SkcTreeNode parent = superAtomSgroupNode.getParent();
        byte[] bonds = superAtomSgroupNode.getProperty(SuperAtomConstants.ATTACHMENT_BONDS);
        for (int i = 1; i < bonds.length; i += 2) {
            int index = ConversionUtil.joinToInt(bonds, i, i + 2);
            parent.getChild(index).addProperty(CXNConstants.CROSSING_BOND, null);
        }
    }

    private void parseChildren(AbbreviationBuilder<A, B> abbrevBuilder) throws MolFormatException {
        byte[] attachmentPoints = findAttachmentInformation();
        // Without a contracted ST_SUPERATOM Sgroup there is no attachment data, and the file is
        // rejected.
        if (attachmentPoints == null) {
            throw new MolFormatException("The file does not contain attachment point information.");
        }
        int attachBondSize = superAtomNode.getProperty(SuperAtomConstants.ATTACHMENT_BONDS).length;
        // Drops the leading byte and counts the two-byte entries, so a 7-byte value gives 3
        // attachment bonds.
        attachBondSize = (attachBondSize - 1) / 2;
        attachAtomIndexes = SkcParserUtil.markAbbreviationAttachmentPoints(superAtomNode, attachmentPoints, attachBondSize);
        SkcMoleculeParser<A, B> abbrevParser = new SkcMoleculeParser<>(superAtomNode, abbrevBuilder, factory);
        Map<Integer, Collection<A>> atoms = abbrevParser.parse();
        // Only an amino-acid group with exactly three attachment points can have a point dropped.
        // findThirdAP may replace an entry with -1, and the last such slot becomes thirdAP.
        if (attachAtomIndexes.size() == 3
                && isAminoAcid()) {
            SkcParserUtil.findThirdAP(superAtomNode, attachAtomIndexes);
            for (int i = 0; i < attachAtomIndexes.size(); i++) {
                if (attachAtomIndexes.get(i) == -1) {
                    thirdAP = i;
                }
            }
        }
        // Each remaining slot becomes a leaving group anchored on the first atom parsed at that
        // slot's atom index; when thirdAP is -1, no slot is skipped.
        for (int i = 0; i < attachAtomIndexes.size(); i++) {
            if (i != thirdAP) {
                ((AbbreviationBuilder) abbrevBuilder)
                        .createLeavingGroupBuilder(atoms.get(attachAtomIndexes.get(i)).toArray()[0]);
            }
        }
    }

    /**
     * Returns the ATTACH_POINTS of the first SGROUP child that is both contracted and of type
     * ST_SUPERATOM, or null when no child qualifies.
     */
    private byte[] findAttachmentInformation() {
        for (SkcTreeNode node : superAtomNode.getChildrenWithType(ObjectTypes.SGROUP)) {
            int type = ConversionUtil.joinToInt(node.getProperty(SgroupConstants.TYPE));
            if (node.hasProperty(SgroupConstants.CONTRACTED) && type == SgroupTypes.ST_SUPERATOM) {
                return node.getProperty(SgroupConstants.ATTACH_POINTS);
            }
        }
        return null;
    }

    /**
     * Looks only at the first SGROUP child, whose superatom type must read exactly "AA" or "dAA".
     */
    private boolean isAminoAcid() {
        SkcTreeNode node = superAtomNode.getChildrenWithType(ObjectTypes.SGROUP).get(0);
        if (!node.hasProperty(SgroupConstants.SUPERATOM_TYPE)) {
            return false;
        }
        String type = SkcParserUtil.readString(node.getProperty(SgroupConstants.SUPERATOM_TYPE));
        if (type != null
                && (type.equals("AA") || type.equals("dAA"))) {
            return true;
        }
        return false;
    }

    /**
     * Skips the leading byte and decodes the rest with the platform default charset. When
     * getAbbrevGroupName returns null, both names are the alias. When it returns the alias
     * unchanged, the right name is recomputed with the false flag; otherwise the right name stays
     * the alias.
     */
    private void parseAlias(byte[] values) {
        String rightName = new String(Arrays.copyOfRange(values, 1, values.length));
        String leftName = ImportUtil.getAbbrevGroupName(rightName, true);
        if (leftName != null) {
            if (leftName.equals(rightName)) {
                rightName = ImportUtil.getAbbrevGroupName(leftName, false);
            }
        } else {
            leftName = rightName;
        }
        abbrevAtomBuilder.setLeftName(leftName);
        abbrevAtomBuilder.setRightName(rightName);
    }

    private void parseCoordinate(byte[] values) {
        // Bytes 0-4 and 4-8 hold x and y as raw float bits, which are reinterpreted rather than
        // converted numerically and then scaled; z is always 0.
        double xCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 0, 4));
        double yCoord = Float.intBitsToFloat(ConversionUtil.joinToInt(values, 4, 8));
        DPoint3 coord = SkcParserUtil.scale(xCoord, yCoord, 0.0);
        abbrevAtomBuilder.setCoordinates(coord.x, coord.y, 0.0);
    }

    private void parseAttachBonds(byte[] values) throws MolFormatException {
        // Becomes -1 once the thirdAP slot is passed, so later slots are numbered one lower and
        // stay contiguous. For example, with thirdAP 1 and three entries, slots 0, 1 and 2 get
        // numbers 0, none and 1.
        int correction = 0;
        // A single-byte value carries no entries, which is accepted only when there are no
        // attachment atoms either.
        if (values.length == 1 && !attachAtomIndexes.isEmpty()) {
            throw new MolFormatException("Invalid attachment point information.");
        }
        for (int i = 1; i < values.length; i += 2) {
            if (thirdAP == (i - 1) / 2) {
                correction = -1;
            } else {
                int index = ConversionUtil.joinToInt(values, i, i + 2);
                // This index value is rejected as invalid attachment data.
                if (index == 65535) {
                    throw new MolFormatException("Invalid attachment point information.");
                }
                SkcTreeNode crossingBond = superAtomNode.getParent().getChild(index);
                byte[] headAtomByte = crossingBond.getProperty(BondConstants.HEADATOMS);
                int atNo1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
                int atNo2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);
                // The slot number is stored as a one-byte value on whichever end of the crossing
                // bond is this node; if neither head atom matches, the bond is left untouched.
                if (nodeIndex == atNo1) {
                    superAtomNode.getParent().getChild(index).addProperty(CXNConstants.BOND_ATTACHMENT_NUMBER1, new byte[]{(byte) ((i - 1) / 2 + correction)});
                } else if (nodeIndex == atNo2) {
                    superAtomNode.getParent().getChild(index).addProperty(CXNConstants.BOND_ATTACHMENT_NUMBER2, new byte[]{(byte) ((i - 1) / 2 + correction)});
                }
            }
        }
    }

    private void parseColor(byte[] values) {
        Color color = SkcParserUtil.parseColor(values);
        // Colour and font are applied only by a graphical builder; with any other builder the
        // parsed value is dropped.
        if (abbrevAtomBuilder instanceof GraphicalAbbreviationAtomBuilder) {
            ((GraphicalAbbreviationAtomBuilder) abbrevAtomBuilder).setColor(color);
        }
    }

    private void parseFont(byte[] values) {
        Font font = SkcParserUtil.parseFont(values);
        if (abbrevAtomBuilder instanceof GraphicalAbbreviationAtomBuilder) {
            ((GraphicalAbbreviationAtomBuilder) abbrevAtomBuilder).setFont(font);
        }
    }
}
