package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.skcimport.Constants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of the tree that SkcParser reads from an SKC stream: an object with its type, its
 * properties and its child objects. Properties keep the order of the file; a later value of a
 * property replaces the earlier one in place. The parsers also store their markers (ids 9000 and
 * up) here, often with a null value.
 */
public class SkcTreeNode {
    private int type;
    private SkcTreeNode parent;
    private final Map<Integer, byte[]> properties = new LinkedHashMap<Integer, byte[]>();
    private final List<SkcTreeNode> children = new ArrayList<SkcTreeNode>();

    public SkcTreeNode() {
    }

    public SkcTreeNode(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public SkcTreeNode getParent() {
        return parent;
    }

    /**
     * Appends a child and makes this node its parent.
     */
    public void addChild(SkcTreeNode child) {
        child.parent = this;
        children.add(child);
    }

    public SkcTreeNode getChild(int index) {
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public List<SkcTreeNode> getChildren() {
        return children;
    }

    public List<SkcTreeNode> getChildrenWithType(int childType) {
        List<SkcTreeNode> result = new ArrayList<SkcTreeNode>();
        for (SkcTreeNode child : children) {
            if (child.type == childType) {
                result.add(child);
            }
        }
        return result;
    }

    public void addProperty(int key, byte[] value) {
        properties.put(key, value);
    }

    public byte[] getProperty(int key) {
        return properties.get(key);
    }

    public boolean hasProperty(int key) {
        return properties.containsKey(key);
    }

    public void removeProperty(int key) {
        properties.remove(key);
    }

    public Iterator<Map.Entry<Integer, byte[]>> getPropertyIterator() {
        return properties.entrySet().iterator();
    }

    /**
     * The type's name, each property's name with its bytes, and the number of children.
     */
    public String toString() {
        StringBuilder s = new StringBuilder(Constants.getTypeName(type)).append(" {");
        for (Map.Entry<Integer, byte[]> entry : properties.entrySet()) {
            s.append(' ').append(Constants.getConstantName(type, entry.getKey())).append('=');
            if (entry.getValue() != null) {
                for (byte b : entry.getValue()) {
                    s.append(String.format("%02x", b));
                }
            }
        }
        return s.append(" } children: ").append(children.size()).toString();
    }
}
