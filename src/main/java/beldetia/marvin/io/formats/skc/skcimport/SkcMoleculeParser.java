/*
 * Builds a molecule through a MoleculeBuilder from one node of a decoded SKC tree by visiting its
 * child nodes in several passes, and returns the created atoms keyed by child index. A set of
 * marking helpers first runs over the tree. Then leaf atoms, abbreviations, bonds, simple
 * multicenters and nested molecules are read in that order, each pass filtering the same child
 * list by node type. Every map produced is keyed by the child's position in its parent, so later
 * passes can resolve references stored as child indices. The order is required: bonds look up both
 * atom maps, Sgroups need the merged atoms and the submolecules, and R-atom steps need every atom
 * already built.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.skcimport.Constants.AtomConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.BondConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.CXNConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.skcimport.Constants.SgroupConstants;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.util.ConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class that parses an SKC molecule.
 * The SKC decoding results a tree structure. This class parses such a tree structure
 * created by SkcParser classes.
 *
 * @param <A> Atom representation.
 * @param <B> Bond representation.
 */
public class SkcMoleculeParser<A, B> {
    private static final Logger LOGGER = Logger.getLogger(SkcMoleculeParser.class.getName());

    /**
     * Root node handed to parse; nested MOLECULE children are reached by recursion rather than
     * through this field.
     */
    private final transient SkcTreeNode mol;
    /**
     * The builder given to parse; the R-group attachment and ligand-order steps always call this
     * field, even during recursion where readMol receives the builder as an argument.
     */
    private final transient MoleculeBuilder<A, B> molBuilder;
    private final transient StructureBuilderFactory<A, B> factory;

    /**
     * Constructor.
     *
     * @param node the SkcTreeNode
     * @param builder the MoleculeBuilder
     * @param structFactory StructureBuilderFactory
     */
    public SkcMoleculeParser(SkcTreeNode node, MoleculeBuilder<A, B> builder, StructureBuilderFactory<A, B> structFactory) {
        mol = node;
        molBuilder = builder;
        factory = structFactory;
        // The guard skips building the concatenated message when FINE logging is off.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("SkcMoleculeParser created with object " + node);
        }
    }

    /**
     * Parse molecule.
     */
    private Map<Integer, Collection<A>> readMol(SkcTreeNode currentMol, MoleculeBuilder<A, B> builder) throws MolFormatException {
        LOGGER.fine("Molecule reading started.");

	// These helpers run on the tree before any reader, so any properties they set are already
	// present when the later passes check node properties.
	SkcParserUtil.checkNonsupportedAbbreviations(currentMol);
	LOGGER.fine("Superatom Sgroups with more then two attachment atom checked");

	SkcParserUtil.markSimpleMultiCenters(currentMol);
	LOGGER.fine("Simple multicenters marked.");
	SkcParserUtil.markLinkNodes(currentMol);
	LOGGER.fine("Link nodes marked.");
	SkcParserUtil.markAttachedDataForSgroups(currentMol);
	LOGGER.fine("DataSgroups marked.");
	SkcParserUtil.markEnchancedStereo(currentMol);
	LOGGER.fine("Enhanced stereo marked on atoms.");

        // Read atoms, keyed by child index
        Map<Integer, A> atoms = readAtoms(currentMol, builder);
        // Only ATOM children without sub-children are here; ATOM children with sub-children go to
        // the abbreviation pass, so the two maps never share a key and merging them later
        // overwrites nothing.
        LOGGER.fine("Atoms read.");

        // Read abbreviations, keyed by child index
        Map<Integer, A> abbrevs = readAbbreviations(currentMol, builder);
        LOGGER.fine("Abbreviations read.");

        // Read the bonds between the atoms/abbreviations
        readBonds(currentMol, atoms, abbrevs, builder);
        // Bonds are read after both atom maps exist, because a bond end may be a plain atom or an
        // abbreviation.
        LOGGER.fine("Bonds read.");

        // Read the simple multicenters
        readSimpleMultiCenter(currentMol, builder, atoms, abbrevs);

        // Read submol
        Map<Integer, Collection<A>> mols = readSubMolecules(currentMol, builder);
        // Each submolecule is read recursively with the same builder and flattened into one set
        // under its own child index.
        LOGGER.fine("Submolecules read.");

        // Merge the abbreviations into the atom map
        atoms.putAll(abbrevs);

	// Read and add Sgroups in atoms, abbreviations and submolecules
	readSgroups(currentMol, atoms, mols, builder);
	// Sgroups get the merged atom map plus the submolecule map, so members may be atoms,
	// abbreviations or whole nested molecules.
	LOGGER.fine("Sgroups read.");

	// Read and add data sgroups in atoms, abbreviations and submolecules
	readDataSgroups(currentMol, atoms, builder);
	LOGGER.fine("DataSgroups read.");

        // Parse R-group attachment points, their order and nodes
        parseRgroupAttachmentPoints(currentMol, atoms);
	LOGGER.fine("R-group attachment points are parsed");

        // Fix the ligand orders for R-atoms
        fixRAtoms(currentMol, atoms);
	LOGGER.fine("R-atoms ligand order is arranged");

        // Wrapping each atom in a one-element set gives atoms the same value type as submolecules;
        // atom keys come from ATOM children and submolecule keys from MOLECULE children, so the
        // putAll below adds entries without replacing any.
        Map<Integer, Collection<A>> result = transform(atoms);
	LOGGER.fine("The atom coordinates have been transformed");

        result.putAll(mols);

	LOGGER.fine("Molecule reading finished.");

        return result;
    }

    /**
     * Registers R-group attachment points 1..max with the builder. If every order from 1 to max
     * holds exactly one atom, each atom keeps its stored order; otherwise all listed atoms are
     * renumbered from 1 in slot order. Example: one atom stored with order 3 fills slots 1 and 2
     * and leaves slot 3 empty, so renumbering gives that atom orders 1 and 2. When no atom has a
     * positive order the array has length 1 and nothing is registered.
     */
    private void parseRgroupAttachmentPoints(SkcTreeNode currentMol, Map<Integer, A> atoms) {
        /*
         *  For each attachment point order collect the attachment atoms.
         */
        List<A>[] indicesAndOrders = collectRelatedAttachInfos(currentMol, atoms);

        boolean needsRearranging = false;

        int maxAttachmentPointOrder = indicesAndOrders.length - 1;
        if (maxAttachmentPointOrder > 0) {
            int order = 1;
            for (; order <= maxAttachmentPointOrder; order++) {
                List<A> element = indicesAndOrders[order];
                // Slot 0 is never checked; an empty slot or a slot shared by two atoms triggers
                // renumbering.
                if (element == null || element.size() != 1) {
                    //order of attachment is not correct
                    needsRearranging = true;
                    break;
                }
            }
            if (needsRearranging) {
                order = 1;
                for (int i = 1; i <= maxAttachmentPointOrder; i++) {
                    // Slots are walked from 1 upward and atoms within a slot in child order, so
                    // the new numbers follow that sequence without gaps.
                    for (int j = 0; j < indicesAndOrders[i].size(); j++) {
                        A atom = indicesAndOrders[i].get(j);
                        molBuilder.addRgroupAttachmentPoint(atom, order, BondType.SINGLE);
                        order++;
                    }
                }
            } else {
                //order is correct
                for (order = 1; order <= maxAttachmentPointOrder; order++) {
                    A atom = indicesAndOrders[order].get(0);
                    molBuilder.addRgroupAttachmentPoint(atom, order, BondType.SINGLE);
                }
            }
        }
    }

    /**
     * Two passes over the children: the first finds the highest stored order to size the array,
     * the second drops each attachment atom into the slot of its order. Order 3 is put into slots
     * 1 and 2; the array still has length 4, so slot 3 stays empty. Negative orders are skipped.
     */
    private List<A>[] collectRelatedAttachInfos(SkcTreeNode currentMol, Map<Integer, A> atoms) {
        int maxAttachmentPointOrder = 0;
        int i = 0;
        for (i = 0; i < currentMol.getChildCount(); i++) {
            SkcTreeNode child = currentMol.getChild(i);
            if (child.getType() == ObjectTypes.ATOM && child.hasProperty(AtomConstants.RGROUP_ATTACHMENT)) {
                byte[] values = child.getProperty(AtomConstants.RGROUP_ATTACHMENT);
                int order = ConversionUtil.joinToInt(values);
                if (order > maxAttachmentPointOrder) {
                    maxAttachmentPointOrder = order;
                }
            }
        }
        // Java cannot create an array of a generic type, so a raw ArrayList array is allocated and
        // every slot is filled with an empty list.
        List<A>[] result = new ArrayList[maxAttachmentPointOrder + 1];
        for (i = 0; i < result.length; i++) {
            result[i] = new ArrayList<A>();
        }
        // Incremented for every child, attachment atom or not, so it always equals i and matches
        // the child-index keys of the atom map.
        int objectCount = 0;
        for (i = 0; i < currentMol.getChildCount(); i++) {
            SkcTreeNode child = currentMol.getChild(i);
            if (child.getType() == ObjectTypes.ATOM && child.hasProperty(AtomConstants.RGROUP_ATTACHMENT)) {
                byte[] values = child.getProperty(AtomConstants.RGROUP_ATTACHMENT);
                int order = ConversionUtil.joinToInt(values);
                // order 3 means the atom is both the first and the second attachment point
                if (order == 3) {
                    result[1].add(atoms.get(objectCount));
                    result[2].add(atoms.get(objectCount));
                } else if (order >= 0) {
                    result[order].add(atoms.get(objectCount));
                }
            }
            objectCount++;
        }
        return result;
    }

    /**
     * Finds ATOM children whose atomic number, taken from the first two bytes of the property,
     * equals the R-group atom value, and sets their ligand order.
     */
    private void fixRAtoms(SkcTreeNode currentMol, Map<Integer, A> atoms) {
        for (int i = 0; i < currentMol.getChildCount(); i++) {
            SkcTreeNode node = currentMol.getChild(i);
            if (node.getType() == ObjectTypes.ATOM) {
                if (node.hasProperty(AtomConstants.ATOMIC_NUMBER)) {
                    byte[] atNoBytes = node.getProperty(AtomConstants.ATOMIC_NUMBER);
                    int atNo = ConversionUtil.joinToInt(new byte[]{atNoBytes[0], atNoBytes[1]});
                    if (atNo == AtomConstants.RGROUP_ATOM) {
                        arrangeLigands(node, atoms.get(i), currentMol, atoms);
                    }
                }
            }
        }
    }

    /**
     * The ATTACHMENT_BONDS property holds a bond count in byte 0 followed by two bytes per bond
     * child index; only a count of exactly 2 is handled. The two neighbours become ligands 1 and 2
     * in stored order, or reversed when the ligand-swap property is present.
     */
    private void arrangeLigands(SkcTreeNode atomNode, A atom, SkcTreeNode currentMol, Map<Integer, A> atoms) {
        byte[] data = atomNode.getProperty(AtomConstants.ATTACHMENT_BONDS);

        // only R-atoms with exactly two bonds are handled
        if (data != null && data[0] == 2) {
            int bond1 = ConversionUtil.joinToInt(new byte[]{data[1], data[2]});
            int bond2 = ConversionUtil.joinToInt(new byte[]{data[3], data[4]});

            A ligand1 = getOtherAtom(bond1, atom, currentMol, atoms);
            A ligand2 = getOtherAtom(bond2, atom, currentMol, atoms);

            if (atomNode.hasProperty(AtomConstants.R_ATOM_LIGAND_SWAP)) {
                molBuilder.setLigandOrder(atom, 1, ligand2);
                molBuilder.setLigandOrder(atom, 2, ligand1);
            } else {
                molBuilder.setLigandOrder(atom, 1, ligand1);
                molBuilder.setLigandOrder(atom, 2, ligand2);
            }
        }
    }
    /**
     * Walks the children until position bondIndex; that child must be a BOND whose HEADATOMS bytes
     * 0-1 and 2-3 are the child indices of its two ends, and the end not equal to atom is
     * returned.
     */
    private A getOtherAtom(int bondIndex, A atom, SkcTreeNode currentMol, Map<Integer, A> atoms) {
        int currentChild = 0;
        for (SkcTreeNode node : currentMol.getChildren()) {
            if (bondIndex == currentChild && node.getType() == ObjectTypes.BOND) {
                byte[] headAtomByte = node.getProperty(BondConstants.HEADATOMS);
                int headAtom1 = ConversionUtil.joinToInt(headAtomByte, 0, 2);
                int headAtom2 = ConversionUtil.joinToInt(headAtomByte, 2, 4);
                return atoms.get(headAtom1).equals(atom)
                        ? atoms.get(headAtom2)
                        : atoms.get(headAtom1);
            }
            currentChild++;
        }
        // Reached when bondIndex is beyond the last child or the child at that position is not a
        // BOND.
        throw new IllegalStateException("The sketch file is inconsistent");
        
    }
     
    /**
     * Runs one simple-multicenter parser per child, passing the loop position as its index; the
     * loop itself does not filter by node type.
     */
    private void readSimpleMultiCenter(SkcTreeNode currentMol, MoleculeBuilder<A, B> builder, 
                                       Map<Integer, A> atoms, Map<Integer, A> abbrevs) {
        //search simple multicenters
        List<SkcTreeNode> children = currentMol.getChildren();
        int index = 0;
        for (int i = 0; i < children.size(); i++) {
            SkcSimpleMultiCenterParser<A, B> parser = new SkcSimpleMultiCenterParser<A, B>(currentMol, builder, index, atoms, abbrevs);
            parser.parse();
            index++;
        }
    }

    /**
     * Read and add data sgroups in atoms, abbreviations and submolecules.
     */
    private void readDataSgroups(SkcTreeNode currentMol, Map<Integer, A> atoms, MoleculeBuilder<A, B> builder) {
        // Only ATTACHED_DATA children without the PARSED property are read here; the last
        // constructor argument is always null on this path.
        List<SkcTreeNode> children = currentMol.getChildren();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode dataSgroup = children.get(i);
            if (dataSgroup.getType() == ObjectTypes.ATTACHED_DATA
                    && !dataSgroup.hasProperty(CXNConstants.PARSED)) {
                SkcAttachedDataParser<A, B> parser = new SkcAttachedDataParser<A, B>(builder, atoms, dataSgroup, null);
                parser.parse();
            }
        }
    }


    /**
     * Wraps each atom of the map into a single-element collection.
     * @param atoms the atoms keyed by child index
     * @return the same keys mapped to single-element sets
     */
    private Map<Integer, Collection<A>> transform(Map<Integer, A> atoms) {
        // A new HashMap is returned, so later putAll calls on the result leave the input map
        // unchanged.
        Map<Integer, Collection<A>> result = new HashMap<Integer, Collection<A>>();
        for (Map.Entry<Integer, A> entry : atoms.entrySet()) {
            Set<A> value = new HashSet<A>();
            value.add(entry.getValue());
            result.put(entry.getKey(), value);
        }
        return result;
    }

    /**
     * Read abbreviations.
     */
    private Map<Integer, A> readAbbreviations(SkcTreeNode mol, MoleculeBuilder<A, B> builder) throws MolFormatException {
        // An ATOM child with its own child nodes, and without the leaving-group property, is
        // parsed as a superatom; a null result is left out of the map, so a missing key can mean
        // such a child existed.
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, A> result = new HashMap<Integer, A>();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode atom = children.get(i);
            if (!atom.hasProperty(CXNConstants.LEAVING_GROUP)
                    && atom.getType() == ObjectTypes.ATOM
                    && atom.getChildCount() != 0) {
                SkcSuperAtomParser<A, B> abbrevAtomParser = new SkcSuperAtomParser<A, B>(atom, builder, factory, i);
                A abbreviation = abbrevAtomParser.parse();
                if (abbreviation != null) {
                    result.put(i, abbreviation);
                }
                LOGGER.finer(i + "th abbreviation parsed.");
            }
        }
        return result;
    }

    /**
     * Read sgroups.
     */
    private void readSgroups(SkcTreeNode mol, Map<Integer, A> atoms, Map<Integer, Collection<A>> mols, MoleculeBuilder<A, B> builder) throws MolFormatException {
        // Contracted Sgroups and those whose TYPE value fails the validity check are ignored;
        // every other SGROUP child is parsed against the merged atoms and the submolecules.
        List<SkcTreeNode> children = mol.getChildren();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode sgroup = children.get(i);
            if (sgroup.getType() == ObjectTypes.SGROUP
                    && !sgroup.hasProperty(SgroupConstants.CONTRACTED)) {
                byte[] prop = sgroup.getProperty(SgroupConstants.TYPE);
                int type = ConversionUtil.joinToInt(prop);
                if (Constants.SgroupTypes.isValidSgroupType(type)) {
                    SkcSgroupParser<A, B> sgparser = new SkcSgroupParser<A, B>(sgroup, builder, atoms, mols);
                    sgparser.parse();
                }
            }
        }
    }

    /**
     * Read submolecules.
     */
    private Map<Integer, Collection<A>> readSubMolecules(SkcTreeNode mol, MoleculeBuilder<A, B> builder) throws MolFormatException {
        // readMol returns a map keyed by the nested molecule's own child indices; those keys are
        // discarded and all atoms are gathered into one set stored under this level's child index.
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, Collection<A>> result = new HashMap<Integer, Collection<A>>();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode smol = children.get(i);
            if (smol.getType() == ObjectTypes.MOLECULE) {
                Map<Integer, Collection<A>> mols = readMol(smol, builder);
                Set<A> resultSet = new HashSet<A>();
                for (Map.Entry<Integer, Collection<A>> entry : mols.entrySet()) {
                    resultSet.addAll(entry.getValue());
                }
                result.put(i, resultSet);
            }
        }
        return result;
    }

    /**
     * Read bonds.
     */
    private Map<Integer, B> readBonds(SkcTreeNode mol, Map<Integer, A> atoms, Map<Integer, A> abbrevs, MoleculeBuilder<A, B> builder) {
        // Bonds with the crossing-bond property are skipped; every other BOND child is parsed and
        // its result stored under its child index.
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, B> result = new HashMap<Integer, B>();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode bond = children.get(i);
            if (bond.getType() == ObjectTypes.BOND
                    && !bond.hasProperty(CXNConstants.CROSSING_BOND)) {
                SkcBondParser<A, B> bondParser = new SkcBondParser<A, B>(bond, builder, atoms, abbrevs);
                result.put(i, bondParser.parse());
                LOGGER.finer(i + "th bond parsed.");
            }
        }
        return result;
    }

    /**
     * Read atoms.
     */
    private Map<Integer, A> readAtoms(SkcTreeNode mol, MoleculeBuilder<A, B> builder) {
        // Only leaf ATOM children without the leaving-group property are created here, in child
        // order, each keyed by its child index.
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, A> result = new HashMap<Integer, A>();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode atom = children.get(i);
            if (atom.getType() == ObjectTypes.ATOM
                    && atom.getChildCount() == 0
                    && !atom.hasProperty(CXNConstants.LEAVING_GROUP)) {
                SkcAtomParser<A, B> atomParser = new SkcAtomParser<A, B>(atom, builder);
                result.put(i, atomParser.parse());
                LOGGER.finer(i + "th atom parsed.");
            }
        }
        return result;
    }

    /**
     * Parse the SkcTreeNode
     */
    public Map<Integer, Collection<A>> parse() throws MolFormatException {
	// Starts the recursive read at the root node with the builder given at construction.
	return readMol(mol, molBuilder);
    }
}
