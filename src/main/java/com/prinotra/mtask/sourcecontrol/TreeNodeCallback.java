/*
 * Return codes for tree walks, ordered so that larger values stop more of the traversal.
 */
package com.prinotra.mtask.sourcecontrol;

public interface TreeNodeCallback {
	public static final int CONTINUE = 0;
	public static final int CONTINUE_SIBLING = 1;
	public static final int CONTINUE_PARENT = 2;
	public static final int BREAK = 3;
	int handleTreeNode(TreeNode node);
}
