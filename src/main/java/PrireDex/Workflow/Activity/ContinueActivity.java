package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.Workflow.Engine.WorkflowContext;

import org.w3c.dom.Node;

/**
 * The Class ContinueActivity Responsible to parse the continue activity and
 * execute the continue activity.
 */
public class ContinueActivity implements IActivity {

	/**
	 * This method execute the continue activity. It logs the activity and
	 * block name and sets the result in activity output to FALSE.
	 * 
	 * @param p_name
	 *            the p_name
	 * @param p_methodName
	 *            the p_method name
	 * @param p_context
	 *            the p_workflow context
	 * @param p_property
	 *            the p_property
	 * @param p_activityOutput
	 *            the p_activity output
	 */
	@Override
	public void execute(String p_name, String p_methodName,
			WorkflowContext p_context, IProperty p_property,
			ActivityOutput p_activityOutput) {

		// The property must be the ContinueProperty built by getProperty. A null property fails at
		// getBlockName.
		ContinueProperty l_property = (ContinueProperty) p_property;

		String l_blockName = l_property.getBlockName();
		String l_name = l_property.getName();

		p_context.writeLog("ContinueActivity", "execute",
				" Activity Name : " + l_name + ", Block Name : " + l_blockName,
				WorkflowContext.LogType.INFO, (short) 20);

		// This is the same FALSE result as Break, but no "_BREAK" variable is set. This activity
		// only logs and changes the result.
		p_activityOutput.setResult("FALSE");

	}

	/**
	 * This method return the continue Property.Parse the continue activity and
	 * create the property object.It can have attributes like blockName and
	 * name.
	 * 
	 * @param p_method
	 *            the p_method
	 * @param p_property
	 *            the p_property
	 * @return the property, or null if it cannot be parsed
	 */
	@Override
	public IProperty getProperty(String p_method, String p_property) {

		ContinueProperty l_result = null;

		XmlReader l_xmlReader = null;
		Node l_node = null;

		String l_blockName = null;
		String l_name = null;

		// A missing /Continue element or any parse error gives null instead of an exception.
		try {
			l_xmlReader = new XmlReader(p_property);
			l_node = l_xmlReader.getNode("/Continue");
			if (l_node != null) {
				l_blockName = l_xmlReader.getAttribute(l_node, "blockName");
				l_name = l_xmlReader.getAttribute(l_node, "name");

				l_result = new ContinueProperty(l_blockName, l_name);
			}
		} catch (Exception e) {
			// property is not valid, null is returned
		}

		return l_result;
	}

	/**
	 * The Class ContinueProperty Contain the property information. with
	 * attributes of the continue activity.
	 */
	private class ContinueProperty implements IProperty {

		/** The block name. */
		private final String blockName;

		/** The name. */
		private final String name;

		/**
		 * This constructor take the block name and the name and create the
		 * property for ContinueActivity.
		 * 
		 * @param p_blockName
		 *            block value for continue activity
		 * @param p_name
		 *            name value for continue activity
		 */
		ContinueProperty(String p_blockName, String p_name) {
			this.blockName = p_blockName;
			this.name = p_name;
		}

		/**
		 * This method return the block name of the continue activity.
		 * 
		 * @return block name of the continue activity.
		 */
		public String getBlockName() {
			return this.blockName;
		}

		/**
		 * This method return the name of the continue activity.
		 * 
		 * @return the name of the continue activity.
		 */
		public String getName() {
			return this.name;
		}
	}

}
