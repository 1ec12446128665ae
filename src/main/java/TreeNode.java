/*
 * A named tree node for files (create) and directories (createWithLabel, which also stores a
 * display label), with a size, a parent link and children in a lazily created Vector. Each child's
 * index field matches its position in the parent's list, kept in step by addChild and removeChild.
 * writeTo serialises one node as a record that begins with the parent's name, and writeChildren
 * writes each direct child's record in order.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class TreeNode {

	public boolean isDirectory;

	public String name;

	public String label;

	public TreeNode parent;

	public long size;

	/**
	 * Position of this node in its parent's children, set by addChild.
	 */
	public short index;

	Vector children;

	private TreeNode(String name, TreeNode parent, long size, boolean isDirectory, String label) {
		this.name = name;
		this.parent = parent;
		this.size = size;
		this.isDirectory = isDirectory;
		this.label = label;
	}

	public static TreeNode create(String name, TreeNode parent, long size) {
		return new TreeNode(name, parent, size, false, "");
	}

	public static TreeNode createWithLabel(String name, String displayText, TreeNode parent, long size) {
		return new TreeNode(name, parent, size, true, displayText);
	}

	public final int childCount() {
		return children == null ? 0 : children.size();
	}

	public final void addChild(TreeNode child) {
		if (children == null) {
			children = new Vector();
		}

		child.index = (short) children.size();
		children.addElement(child);
	}

	/**
	 * Expects the child to be in this list with a current index. Removing B from A, B, C moves C
	 * from index 2 to 1.
	 */
	public final void removeChild(TreeNode child) {
		children.removeElement(child);

		for (int i = child.index, n = childCount(); i < n; i++) {
			getChild(i).index--;
		}
	}

	public final TreeNode getChild(int index) {
		if (index < 0 || index >= childCount()) {
			return null;
		}
		return (TreeNode) children.elementAt(index);
	}

	public final boolean containsName(String name, boolean isDirectory) {
		for (int i = 0, n = childCount(); i < n; i++) {
			if (getChild(i).matchesName(name, isDirectory)) {
				return true;
			}
		}
		return false;
	}

	public final boolean matchesName(String name, boolean isDirectory) {
		if (this.isDirectory == isDirectory && this.name.equals(name)) {
			return true;
		}
		return false;
	}

	public final void writeTo(DataOutputStream stream) throws IOException {
		// The parent must be set; a reader must read the parent name, flag, name, label and size
		// in this order.
		stream.writeUTF(parent.name);
		stream.writeBoolean(isDirectory);
		stream.writeUTF(name);
		stream.writeUTF(label);
		stream.writeLong(size);
	}

	/**
	 * Writes direct children only and does not recurse.
	 */
	public final void writeChildren(DataOutputStream stream) throws IOException {
		for (int i = 0, n = childCount(); i < n; i++) {
			getChild(i).writeTo(stream);
		}
	}
}
