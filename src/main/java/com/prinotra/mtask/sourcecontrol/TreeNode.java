/*
 * Tree node holding one Element, a parent link and an ordered child list, used to nest source
 * lines. addChild moves a node away from any previous parent and writes the depth into its
 * element. The navigation methods derive siblings and depth from the parent's list. walkTree and
 * walkChildren visit nodes through a TreeNodeCallback whose return code decides how far the walk
 * goes.
 */
package com.prinotra.mtask.sourcecontrol;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeNode {

	private TreeNode parent = null; // Indicate the parent, use to walk the tree
	private List<TreeNode> children = null; // All the children of this tree node
	/**
	 * Only read and written through its accessors; nothing else in this class uses it.
	 */
	private boolean checked = false;
	private Element element;
	

	public TreeNode(Element data) {
		this.parent = null;
		this.element = data;
		this.children = new ArrayList<TreeNode>();
	}

	/**
	 * Detaches this node and drops its element and children, leaving an empty root.
	 */
	public void clear() {
		this.parent = null;
		this.element = null;
		this.children.clear();
	}

	public void setChecked(boolean chk) {
		this.checked = chk;
	}
	
	public boolean getChecked() {
		return this.checked;
	}
	
	/**
	 * Takes the child from any other parent, sets the parent link and skips a duplicate entry. It
	 * then stores the last child's depth in that child's element level.
	 */
	public void addChild(TreeNode child) {
		if (child.parent != null && child.parent != this) child.parent.removeChild(child);
		child.parent = this;
		if (!this.children.contains(child)) {
			this.children.add(child);
		}
		try {
			// Depth counts ancestors, so a child of the root gets level 1 and that child's own
			// child gets level 2.
			this.getLastChild().getElement().level = this.getLastChild().getLevel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addChild(Element e) {
		addChild(new TreeNode(e));
	}

	public void removeChild(TreeNode child) {
		child.parent = null;
		this.children.remove(child);
	}

	public int sizeOfChildren() {
		return this.children.size();
	}

	public int indexOfChild(TreeNode child) {
		return this.children.indexOf(child);
	}

	public boolean isRoot() {
		return (this.parent == null);
	}
	
	public boolean isTop() throws Exception {
		if (isRoot()) throw new Exception("This is a Root!");
		return this.parent.isRoot();
	}

	public boolean hasChild() {
		return this.children.size() > 0;
	}

	public boolean hasPrev() {
		// Sibling position comes from indexOf, which compares nodes by identity because equals is
		// not overridden here.
		return (!isRoot() && this.parent.indexOfChild(this) > 0);
	}

	public boolean hasNext() {
		return (!isRoot() && this.parent.indexOfChild(this) < this.parent.sizeOfChildren() - 1);
	}

	public int getLevel() {
		int level = 0;
		TreeNode p = this.parent;
		while (p != null) {
			p = p.parent;
			level++;
		}
		return level;
	}

	public TreeNode getRoot() {
		TreeNode p = this;
		while (p.parent != null) p = p.parent;
		return p;
	}

	/**
	 * Returns the ancestor directly under the root, so a node at level 3 yields its level-1
	 * ancestor; a root throws.
	 */
	public TreeNode getTop() throws Exception {
		if (isRoot()) throw new Exception("This is a Root!");
		TreeNode p = this;
		while (p.parent.parent != null) p = p.parent;
		return p;
	}

	public TreeNode getChildAt(int location) {
		return this.children.get(location);
	}

	public TreeNode getParent() {
		return this.parent;
	}

	public TreeNode getPrev() throws Exception {
		if (isRoot()) throw new Exception("This is a Root!");
		return (hasPrev() ? this.parent.getChildAt(this.parent.indexOfChild(this) - 1) : null);
	}

	public TreeNode getNext() throws Exception {
		if (isRoot()) throw new Exception("This is a Root!");
		return (hasNext() ? this.parent.getChildAt(this.parent.indexOfChild(this) + 1) : null);
	}

	public TreeNode getFirstChild() throws Exception {
		if (this.children.size() == 0) throw new Exception("This node has no child!");
		return this.children.get(0);
	}

	public TreeNode getLastChild() throws Exception {
		if (this.children.size() == 0) throw new Exception("This node has no child!");
		return this.children.get(this.children.size() - 1);
	}


	public Element getElement() {
		return this.element;
	}

	public void setElement(Element e) {
		this.element = e;
	}

	/**
	 * Pre-order walk that skips the root itself. CONTINUE descends and CONTINUE_SIBLING skips this
	 * node's children. Once CONTINUE_PARENT or BREAK is returned, every enclosing loop breaks as
	 * well, so either one ends the whole walk.
	 */
	public int walkTree(TreeNodeCallback callbackHandler) {
		int code = TreeNodeCallback.CONTINUE;
		if (!isRoot()) code = callbackHandler.handleTreeNode(this);
		if (code == TreeNodeCallback.CONTINUE) {
			Iterator<TreeNode> iter = this.children.iterator();
			while (iter.hasNext()) {
				TreeNode child = iter.next();
				code = child.walkTree(callbackHandler);
				if (code >= TreeNodeCallback.CONTINUE_PARENT) break;
			}
		}
		return code;
	}

	/**
	 * Visits descendants only. Here CONTINUE_PARENT stops just the current sibling list, because
	 * the caller breaks only when a nested call returns more than CONTINUE_PARENT, which means
	 * BREAK.
	 */
	public int walkChildren(TreeNodeCallback callbackHandler) {
		int code = TreeNodeCallback.CONTINUE;
		Iterator<TreeNode> iter = this.children.iterator();
		while (iter.hasNext()) {
			TreeNode child = iter.next();
			code = callbackHandler.handleTreeNode(child);
			if (code >= TreeNodeCallback.CONTINUE_PARENT) break;
			if (code == TreeNodeCallback.CONTINUE) {
				code = child.walkChildren(callbackHandler);
				if (code > TreeNodeCallback.CONTINUE_PARENT) break;
			}
		}
		return code;
	}
}
