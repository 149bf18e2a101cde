package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Xml.XmlReader;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Responsible for parse and execute the activity property.
 * 
 */
public class ActivityProperty implements IProperty {

	/** The names. List of instance of workflow variable */
	private String[] names = null;

	/**
	 * The data. List of instance of workflow variable with information
	 */
	private HashMap<String, Item> data = new HashMap<String, Item>();

	/** The str property. */
	private String strProperty = null;

	/**
	 * This construtor take the p_property and parse it and store
	 * into property.
	 * 
	 * @param p_property
	 *            the string value need to be store in the property object.
	 */
	public ActivityProperty(String p_property) {

		String l_property = null;

		XmlReader l_xmlReader = null;

		HashMap<String, String> l_names = new HashMap<String, String>();

		// With null input, names stays null, data stays empty and every getter returns null.
		if (p_property != null) {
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

			int index = -1;

			// This looks for "Data" anywhere in the untrimmed text, so a plain name that contains
			// it also takes the XML path.
			index = p_property.indexOf("Data");

			if (index != -1) {
				l_items = l_xmlReader.getNodeList("/Data/Item");

				for (int i = 0; i < l_items.getLength(); i++) {
					l_node = l_items.item(i);

					l_name = XmlReader.selectAttribute(l_node, "name");
					// The map drops duplicate names. In data, the last item with a given name
					// wins.
					l_names.put(l_name, l_name);

					l_value = XmlReader.selectAttribute(l_node, "value");

					l_type = XmlReader.selectAttribute(l_node, "type");

					l_indexType = XmlReader.selectAttribute(l_node,
							"indexType");
					l_index = XmlReader.selectAttribute(l_node, "index");

					l_item = new Item(l_name, l_value, l_type, l_indexType,
							l_index);
					this.data.put(l_name, l_item);
				}
			} else {
				// A plain name serves as both the item's name and value, with empty type and
				// index. The key is the untrimmed text, while strProperty holds the trimmed form.
				l_names.put(p_property, p_property);
				l_item = new Item(p_property, p_property, "", "", "");
				this.data.put(p_property, l_item);
			}

			// Names come out in hash order, not in document order.
			this.names = new String[l_names.size()];
			l_names.keySet().toArray(this.names);
		}
	}

	/**
	 * This method return the String list of name.
	 * 
	 * @return List of values of field NAME.
	 */
	public String[] getNameList() {
		return this.names;
	}

	/**
	 * This method return the value of the given item.
	 * 
	 * @param p_name the p_name
	 * @return the value
	 */
	public String getValue(String p_name) {

		if (this.data.containsKey(p_name)) {
			return this.data.get(p_name).getValue();
		}

		return null;

	}

	/**
	 * This method return the type of the given item.
	 * 
	 * @param p_name the p_name
	 * @return the type
	 */
	public String getType(String p_name) {

		if (this.data.containsKey(p_name)) {
			return this.data.get(p_name).getType();
		}

		return null;

	}

	/**
	 * This method return the index of the given item.
	 * 
	 * @param p_name the p_name
	 * @return the index
	 */
	public String getIndex(String p_name) {

		if (this.data.containsKey(p_name)) {
			return this.data.get(p_name).getIndex();
		}

		return null;
	}

	/**
	 * This method return the index type value.
	 * 
	 * @param p_name
	 *            the p_name
	 * @return index type of the given variable
	 */
	public String getIndexType(String p_name) {
		if (this.data.containsKey(p_name)) {
			return this.data.get(p_name).getIndexType();
		}

		return null;
	}

	/**
	 * This method return the Activity Property.
	 * 
	 * @return property set by user
	 */
	public String getStrProperty() {
		return this.strProperty;
	}

	/**
	 * The Class Item Item class is created to store all the values in single
	 * entity.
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

		/**
		 * Instantiates a new item.
		 * 
		 * @param p_name
		 *            the p_name
		 * @param p_value
		 *            the p_value
		 * @param p_type
		 *            the p_type
		 * @param p_indexType
		 *            the p_index type
		 * @param p_index
		 *            the p_index
		 */
		public Item(String p_name, String p_value, String p_type,
				String p_indexType, String p_index) {
			this.name = p_name;
			this.value = p_value;
			this.type = p_type;
			this.indexType = p_indexType;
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
