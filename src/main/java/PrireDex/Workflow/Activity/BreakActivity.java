package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.Workflow.Engine.WorkflowContext;

import org.w3c.dom.Node;

/**
 * The Class BreakActivity Responsible to parse the break activity and execute
 * the break activity.
 */
public class BreakActivity implements IActivity {

	/**
	 * This method execute the break activity. It sets the workflow variable
	 * "blockName_BREAK" to "t" and sets the result in activity output to
	 * FALSE.
	 * 
	 * @param p_name
	 *            name of the activity
	 * @param p_methodName
	 *            method name for which the activity is running
	 * @param p_context
	 *            the workflow context
	 * @param p_property
	 *            the property hold by current instance
	 * @param p_activityOutput
	 *            information return through p_activityOutput
	 */
	@Override
	public void execute(String p_name, String p_methodName,
			WorkflowContext p_context, IProperty p_property,
			ActivityOutput p_activityOutput) {

		// The property must be the BreakProperty built by getProperty. A null property fails at
		// getBlockName.
		BreakProperty l_property = (BreakProperty) p_property;

		String l_blockName = l_property.getBlockName();
		String l_name = l_property.getName();

		// This marks the break in a variable named after the block. For example, block "Loop1"
		// sets "Loop1_BREAK" to "t". A missing blockName gives "null_BREAK".
		p_context.setWorkflowVariable(l_blockName + "_BREAK", "t");

		p_context.writeLog("BreakActivity", "execute",
				" Activity Name : " + l_name + ", Block Name : " + l_blockName,
				WorkflowContext.LogType.INFO, (short) 20);

		// Continue sets the same result but sets no block variable.
		p_activityOutput.setResult("FALSE");
	}

	/**
	 * This method return the BreakProperty.Parse the break activity and create
	 * the property object.It can have attributes like blockName and name.
	 * 
	 * @param p_method
	 *            the method to be execute for current break activity object.
	 * @param p_property
	 *            attributes for break activity.
	 * @return break property informaton, or null if it cannot be parsed.
	 */
	@Override
	public IProperty getProperty(String p_method, String p_property) {

		BreakProperty l_result = null;

		XmlReader l_xmlReader = null;
		Node l_node = null;

		String l_blockName = null;
		String l_name = null;

		// A missing /Break element or any parse error gives null instead of an exception.
		try {
			l_xmlReader = new XmlReader(p_property);
			l_node = l_xmlReader.getNode("/Break");
			if (l_node != null) {
				l_blockName = l_xmlReader.getAttribute(l_node, "blockName");
				l_name = l_xmlReader.getAttribute(l_node, "name");

				l_result = new BreakProperty(l_blockName, l_name);
			}
		} catch (Exception e) {
			// property is not valid, null is returned
		}

		return l_result;
	}

	/**
	 * The Class BreakProperty Contain the property information. with
	 * attributes of the break activity.
	 */
	private class BreakProperty implements IProperty {

		/**
		 * The block name the break applies to.
		 */
		private final String blockName;

		/**
		 * The name hold for which activity this break used.
		 */
		private final String name;

		/**
		 * This constructor take the block name and the name and create the
		 * property for BreakActivity.
		 * 
		 * @param p_blockName
		 *            block value for break activity
		 * @param p_name
		 *            name value for break activity
		 */
		BreakProperty(String p_blockName, String p_name) {
			this.blockName = p_blockName;
			this.name = p_name;
		}

		/**
		 * This method return the block name of the break activity.
		 * 
		 * @return block name of the break activity.
		 */
		public String getBlockName() {
			return this.blockName;
		}

		/**
		 * This method return the name of the break activity.
		 * 
		 * @return the name of the break activity.
		 */
		public String getName() {
			return this.name;
		}
	}
}
