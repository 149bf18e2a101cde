package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Xml.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Responsible for parse and execute the activity property.
 * 
 * 
 */
public class ConditionProperty implements IProperty {

	/** The expression. */
	private final String expression;

	/** The value list. */
	private final String[] valueList;

	/** The names. */
	private ArrayList<String> names = new ArrayList<String>();

	/** The data. */
	private HashMap<String, Item> data = new HashMap<String, Item>();

	/** The str property. */
	private String strProperty = null;

	private boolean isProperty = false;

	/**
	 * Instantiates a new condition property.
	 * 
	 * @param p_expresion
	 *            the p_expresion
	 * @param p_valueList
	 *            the p_value list
	 */
	public ConditionProperty(String p_expresion, String p_valueList) {
		expression = p_expresion;

		if (p_valueList != null && !p_valueList.equals("")) {
			// The split is on commas with no trimming, so "a, b" gives "a" and " b". Empty or null
			// input leaves valueList null, not an empty array.
			this.valueList = p_valueList.split(",");
		} else {
			this.valueList = null;
		}
	}

	/**
	 * Gets the expression.
	 * 
	 * @return the expression
	 */
	public String getExpression() {
		return this.expression;
	}

	/**
	 * Gets the value list.
	 * 
	 * @return the value list
	 */
	public String[] getValueList() {
		return this.valueList;
	}

	/**
	 * Parses the property.
	 * 
	 * @param p_property
	 *            the p_property
	 */
	public void parseProperty(String p_property) {

		String l_property = null;

		XmlReader l_xmlReader = null;

		// Each call adds to names and data without clearing them. Null text changes nothing.
		if (p_property != null) {
			// This is set for any non-null text, even text with no Data items.
			this.isProperty = true;
			l_property = p_property.trim();
			this.strProperty = l_property;

			l_xmlReader = new XmlReader(l_property);

			NodeList l_items = null;
			Node l_node = null;

			Item l_item = null;

			String l_name = null;
			String l_value = null;
			String l_type = null;
			String l_indexType = null;
			String l_index = null;
			String l_valueType = null;

			int index = -1;

			// As in ActivityProperty, "Data" anywhere in the untrimmed text selects the XML path.
			// Otherwise no items are added.
			index = p_property.indexOf("Data");

			if (index != -1) {
				l_items = l_xmlReader.getNodeList("/Data/Item");

				for (int i = 0; i < l_items.getLength(); i++) {
					l_node = l_items.item(i);

					l_name = XmlReader.selectAttribute(l_node, "name");
					// The list keeps duplicates in document order, while data keeps only the last
					// item for each name.
					names.add(l_name);

					l_value = XmlReader.selectAttribute(l_node, "value");
					// A missing value is stored as an empty string, so getValue returns "" rather
					// than null for an item that exists.
					if (l_value == null || l_value.equals("")) {
						l_value = "";
					}

					l_type = XmlReader.selectAttribute(l_node, "type");

					l_indexType = XmlReader.selectAttribute(l_node,
							"indexType");
					l_index = XmlReader.selectAttribute(l_node, "index");
					
					l_valueType = XmlReader.selectAttribute(l_node,
							"valueType");

					// The arguments go in the order type, valueType, indexType, index. This must
					// match the Item constructor, which differs from ActivityProperty.Item.
					l_item = new Item(l_name, l_value, l_type, l_valueType, l_indexType,
							l_index);
					this.data.put(l_name, l_item);
				}
			}
		}
	}

	/**
	 * Gets the name list.
	 * 
	 * @return the name list
	 */
	public ArrayList<String> getNameList() {
		return this.names;
	}

	/**
	 * Gets the value.
	 * 
	 * @param p_name
	 *            the p_name
	 * @return the value
	 */
	public String getValue(String p_name) {

		if (this.data.containsKey(p_name)) {
			return this.data.get(p_name).getValue();
		}

		return null;

	}

	/**
	 * Gets the type.
	 * 
	 * @param p_name
	 *            the p_name
	 * @return the type
	 */
	public String getType(String p_name) {

		if (this.data.containsKey(p_name)) {
			return this.data.get(p_name).getType();
		}

		return null;

	}

	/**
	 * Gets the value type.
	 * 
	 * @param p_name
	 *            the p_name
	 * @return the value type
	 */
	public String getValueType(String p_name) {

		if (this.data.containsKey(p_name)) {
			return this.data.get(p_name).getValueType();
		}

		return null;

	}

	/**
	 * Gets the index.
	 * 
	 * @param p_name
	 *            the p_name
	 * @return the index
	 */
	public String getIndex(String p_name) {

		if (this.data.containsKey(p_name)) {
			// String.valueOf turns a missing index into the text "null", while the other getters
			// return a real null.
			return String.valueOf(this.data.get(p_name).getIndex());
		}

		return null;
	}

	/**
	 * Gets the index type.
	 * 
	 * @param p_name
	 *            the p_name
	 * @return the index type
	 */
	public String getIndexType(String p_name) {
		if (this.data.containsKey(p_name)) {
			return this.data.get(p_name).getIndexType();
		}

		return null;
	}

	/**
	 * Gets the str property.
	 * 
	 * @return the str property
	 */
	public String getStrProperty() {
		return this.strProperty;
	}

	/**
	 * Checks if is property.
	 * 
	 * @return true, if is property
	 */
	public boolean isProperty() {
		return isProperty;
	}

	/**
	 * Checks if an item with the given name exists.
	 * 
	 * @param p_name
	 *            the p_name
	 * @return true, if the item exists
	 */
	public boolean hasItem(String p_name) {
		return data.containsKey(p_name);
	}

	/**
	 * The Class Item.
	 */
	public class Item {

		/** The name. */
		private final String name;

		/** The value. */
		private final String value;

		/** The type. */
		private final String type;

		/** The index. */
		private final String index;

		/** The index type. */
		private final String indexType;

		/** The value type. */
		private final String valueType;

		/**
		 * Instantiates a new item.
		 * 
		 * @param p_name
		 *            the p_name
		 * @param p_value
		 *            the p_value
		 * @param p_type
		 *            the p_type
		 * @param p_valueType
		 *            the p_value type
		 * @param p_indexType
		 *            the p_index type
		 * @param p_index
		 *            the p_index
		 */
		public Item(String p_name, String p_value, String p_type,
				String p_valueType, String p_indexType, String p_index) {
			this.name = p_name;
			this.value = p_value;
			this.type = p_type;
			this.indexType = p_indexType;
			this.valueType = p_valueType;
			this.index = p_index;

		}

		/**
		 * Gets the name.
		 * 
		 * @return the name
		 */
		public String getName() {
			return this.name;
		}

		/**
		 * Gets the value.
		 * 
		 * @return the value
		 */
		public String getValue() {
			return this.value;
		}

		/**
		 * Gets the type.
		 * 
		 * @return the type
		 */
		public String getType() {
			return this.type;
		}

		/**
		 * Gets the value type.
		 * 
		 * @return the value type
		 */
		public String getValueType() {
			return this.valueType;
		}

		/**
		 * Gets the index type.
		 * 
		 * @return the index type
		 */
		public String getIndexType() {
			return this.indexType;
		}

		/**
		 * Gets the index.
		 * 
		 * @return the index
		 */
		public String getIndex() {
			return this.index;
		}
	}
}
