package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.marvin.io.formats.skc.skcimport.Constants.AtomConstants;
import beldetia.marvin.io.formats.skc.skcimport.Constants.ObjectTypes;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Stack;
import java.util.logging.Logger;

/**
 * A class that parses SKC streams.
 */
public final class SkcParser {
    public static final int SKC_OBJECT = 3;
    public static final int SKC_SEGMENT_START =19;
    public static final int SKC_SEGMENT_END =20;

    public static final Logger LOGGER = Logger.getLogger(SkcParser.class.getName());

    /** Disallows the construction of class instance. */
    private SkcParser() { }

    /**
     * Reads the size information from the current position of the stream.
     * @param dis the data input stream
     * @return the read size information
     */
    private static int readSizeInfo(DataInputStream dis) throws IOException {
        int byte1 = dis.readUnsignedByte();
        int byte2 = dis.readUnsignedByte();
        int size = ((byte2 << 8) | byte1) - 2;
        if (size < 0) {
            throw new IOException("Invalid size information: " + size);
        }
        return size;
    }

    /**
     * Read bytes from the current position of the input stream.
     * @param dis the data input stream
     * @param length the number of bytes to be read
     * @return ret the integer result array
     */
    private static int[] readBytes(DataInputStream dis, int length) throws IOException {
        byte[] buff = new byte[length];
        dis.readFully(buff, 0, length);
        int[] ret = new int[length];
        for (int i = 0; i < length; i++) {
            ret[i] = buff[i] & 0xFF;
        }
        return ret;
    }

    /**
     * Reads SKC. The result is a tree structure with the <CODE>SkcTreeNode</CODE> class.
     * @return root the root of the tree, or null
     */
    public static SkcTreeNode read(DataInputStream dis) throws IOException {
        LOGGER.fine("Start parsing data stream.");

        SkcTreeNode root = null;
        SkcTreeNode last = null;
        boolean headerFound = false;
        boolean configAtBeginning = false;
        
        Stack<SkcTreeNode> parentStack = new Stack<SkcTreeNode>();

        SkcTreeNode current = new SkcTreeNode();
        
        try {
            int propertyCode = dis.read();
            while (propertyCode > 0) {
                if (propertyCode == 1) { // header
                    headerFound = true;
                    root = new SkcTreeNode(propertyCode);
                    root.setType(ObjectTypes.HEADER);
                    LOGGER.finest("Reading header");

                    int size = readSizeInfo(dis);
                    LOGGER.fine("Reading " + size + " bytes.");
                    readBytes(dis, size); // dump header
                    parentStack.push(root);
                    last = root;
                    current = root;
                } else {
                    if (propertyCode == 255) {
                        propertyCode += dis.readUnsignedByte();
                    }

                    int size = readSizeInfo(dis);
                    LOGGER.fine("Reading " + size + " bytes.");
                    byte[] dump = new byte[size];
                    dis.readFully(dump);

                    // ABBRV -> make double-height atomlist
                    if (propertyCode == AtomConstants.ATOM_LIST && size == 1) {
                        int atomlist = dump[0] & 0xFF;
                        if (atomlist < 0) {
                            throw new IOException("Invalid atom list size: " + atomlist);
                        }
                        dump = new byte[atomlist * 2 + 1];
                        dump[0] = (byte) atomlist;
                        dis.readFully(dump, 1, atomlist * 2);
                    }

                    if (headerFound) {
                        if (propertyCode == SKC_SEGMENT_START) {
                            LOGGER.finest("Segment start.");
                            parentStack.push(last);
                        } else if (propertyCode == SKC_SEGMENT_END) {
                            LOGGER.finest("Segment end.");
                            if (parentStack.isEmpty()) {
                                throw new IOException("Unbalanced segment end.");
                            }
                            parentStack.pop();
                        } else if (propertyCode == SKC_OBJECT) {
                            // New object, initialize new node
                            // Add to current nodes children
                            if (dump.length == 0 || parentStack.isEmpty()) {
                                throw new IOException("Invalid object definition.");
                            }
                            current = new SkcTreeNode();
                            current.setType(dump[0]);
                            LOGGER.finest("Reading object with type" + dump[0]);
                            SkcTreeNode parent = parentStack.peek();
                            parent.addChild(current);
                            last = current;
                        } else {
                            current.addProperty(propertyCode, dump);
                        }
                    } else {
                        //it will be skipped after the read loop
                        configAtBeginning = true;
                    }

                }
                propertyCode = dis.read();
            }
        } catch (EOFException e) { // the stream ended inside a record
            throw new IOException("Unexpected end of SKC stream.", e);
        }
        if (configAtBeginning) {
            LOGGER.fine("Configuration data found at begin at the beginning. Skipped.");
        }
        LOGGER.fine("Data stream parsing finished.");
        return root;
    }
}
