/*
 * Stand-in for the maker's utility library (PrireDex.PeakPerformance.Utility.Xml), which is not
 * available. Writes XML text element by element; attributes go on the element just started, and
 * text is escaped, null as "".
 */
package PrireDex.PeakPerformance.Utility.Xml;

import java.util.ArrayDeque;

public class XmlTextWriter {
	private final StringBuilder text = new StringBuilder();
	private final ArrayDeque<String> open = new ArrayDeque<String>();
	private boolean tagOpen = false;

	public void startElement(String p_name) {
		closeTag();
		text.append('<').append(p_name);
		open.push(p_name);
		tagOpen = true;
	}

	public void setAttribute(String p_name, String p_value) {
		text.append(' ').append(p_name).append("=\"").append(XmlReader.escape(p_value)).append('"');
	}

	public void endElement() {
		String l_name = open.pop();
		if (tagOpen) {
			text.append("/>");
			tagOpen = false;
		} else {
			text.append("</").append(l_name).append('>');
		}
	}

	private void closeTag() {
		if (tagOpen) {
			text.append('>');
			tagOpen = false;
		}
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
