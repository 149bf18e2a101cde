/*
 * Stand-in for the maker's utility library (PrireDex.PeakPerformance.Utility.Collections), which
 * is not available. A tree that starts at one named root node.
 */
package PrireDex.PeakPerformance.Utility.Collections;

public class TreeListMap {
	private final TreeNode rootNode;

	public TreeListMap(String p_rootName) {
		rootNode = new TreeNode(p_rootName);
	}

	public TreeNode getRootNode() {
		return rootNode;
	}

	@Override
	public String toString() {
		return rootNode.toString();
	}
}
