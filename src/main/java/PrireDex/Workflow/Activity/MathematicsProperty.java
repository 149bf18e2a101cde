/*
 * Parses an activity's property text into an ordered list of symbol names, a map from each name to
 * its item attributes, and an optional formula expression. Text containing "Data" is read as XML
 * from its /Data/Item elements. Other text becomes one literal item whose name and value are the
 * whole text. The lookup methods return null for names not present, and a null property leaves the
 * list empty and the expression null.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Xml.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MathematicsProperty implements IProperty {

	/**
	 * Keeps XML document order, which is the order symbols get bound; a repeated name appears
	 * twice here while the map below keeps only the last item.
	 */
	private ArrayList<String> names = null;
	private HashMap<String, Item> data = new HashMap<String, Item>();
	private String strProperty = null;
	private String expression = null;
	
	public MathematicsProperty(String property) {
		String trimmed = null;
		XmlReader xmlReader = null;
		names = new ArrayList<String>();
		
		if (property != null) {
			trimmed = property.trim();
			strProperty = trimmed;
			xmlReader = new XmlReader(trimmed);
			
			NodeList items = null;
			Node node = null;
			Item item = null;
			String name = null;
			String value = null;
			String type = null;
			String indexType = null;
			String index = null;
			int i = -1;
			
			// The check runs on the raw text and matches "Data" anywhere, so any text with that
			// substring takes the XML path.
			i = property.indexOf("Data");
			if(i != -1) {
				items = xmlReader.getNodeList("/Data/Item");
				for (i = 0; i < items.getLength(); i++) {
					node = items.item(i);
					name = XmlReader.selectAttribute(node, "name");
					// The item named "expression" supplies the formula and is never added as a
					// symbol name.
					if ( name.equals( "expression" ) ) {
						this.expression = XmlReader.selectAttribute(node, "value");	
					} else {
						names.add(name);
						value = XmlReader.selectAttribute(node, "value");
						type = XmlReader.selectAttribute(node, "type");
						indexType = XmlReader.selectAttribute(node, "indexType");
						index = XmlReader.selectAttribute(node, "index");
						item = new Item(name, value, type, indexType, index);
						data.put(name, item);
					}
				}
			} else {
				// Uses the untrimmed text as both name and value, with an empty type so
				// MathematicsActivity treats it as a literal.
				names.add(property);
				item = new Item(property, property, "", "", "");
				data.put(property, item);
			}
		}
	}
	
	public String getExpression() {
		return expression;
	}
	
	public ArrayList<String> getNameList() {
		return names;
	}
	
	public String getValue(String name) {
		if (data.containsKey(name))
			return data.get(name).getValue();
		else
			return null;
	}
	
	public String getType(String name) {
		if (data.containsKey(name))
			return data.get(name).getType();
		else
			return null;
	}
	
	public String getIndex(String name) {
		if (data.containsKey(name))
			return data.get(name).getIndex();
		else
			return null;
	}
	
	public String getIndexType(String name) {
		if (data.containsKey(name))
			return data.get(name).getIndexType();
		else
			return null;
	}
	
	public String getStrProperty() {
		return strProperty;
	}

	public class Item {
		private final String name;
		private final String value;
		private final String type;
		private final String index;
		private final String indexType;
		
		/**
		 * Parameter order is indexType before index, the reverse of the field order.
		 */
		public Item(String name, String value, String type, String indexType, String index) {
			this.name = name;
			this.value = value;
			this.type = type;
			this.indexType = indexType;
			this.index = index;
		}
		
		public String getName() {
			return name;
		}
		
		public String getValue() {
			return value;
		}
		
		public String getType() {
			return type;
		}
		
		public String getIndexType() {
			return indexType;
		}
		
		public String getIndex() {
			return index;
		}
	}
}
