/*
 * Stand-in for the maker's utility library (PrireDex.PeakPerformance.Utility.Collections), which
 * is not available. One named node with attributes and ordered children; toString renders the
 * subtree as XML-like text.
 */
package PrireDex.PeakPerformance.Utility.Collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TreeNode {
	private final String name;
	private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private final ArrayList<TreeNode> children = new ArrayList<TreeNode>();

	public TreeNode(String p_name) {
		name = p_name;
	}

	public void putAttribute(String p_name, String p_value) {
		attributes.put(p_name, p_value);
	}

	public void addChild(TreeNode p_child) {
		children.add(p_child);
	}

	@Override
	public String toString() {
		StringBuilder l_builder = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> l_entry : attributes.entrySet()) {
			l_builder.append(' ').append(l_entry.getKey()).append("=\"").append(l_entry.getValue()).append('"');
		}
		l_builder.append('>');
		for (TreeNode l_child : children) {
			l_builder.append(l_child);
		}
		return l_builder.append("</").append(name).append('>').toString();
	}
}
