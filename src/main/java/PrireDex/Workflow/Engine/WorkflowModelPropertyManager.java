package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.Utility.Collections.TreeListMap;
import PrireDex.PeakPerformance.Utility.Collections.TreeNode;
import PrireDex.PeakPerformance.Utility.Logger.LogExecuter;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Thread.ThreadStart;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * WorkflowModelPropertyManager is singleton instance.
 * This maintains the List of workfow model property XML code.
 * It also has refresh thread and can refresh the code of the list when the refresh list is found.
 * 
 */
public class WorkflowModelPropertyManager
{
	private Date lastRefreshedTime;
	private static WorkflowModelPropertyManager workflowModelPropertyManager;
	/**
	 * Values are parsed trees or null. A null value is cached on purpose when no code exists or
	 * parsing failed before a tree was made.
	 */
	private HashMap<String, Object> workflowModelPropertyList;
	private IWorkflowModelPropertyProvider workflowModelPropertyProvider;
	private Thread workflowModelPropertyRefreshChecker;
	private Object lockObj = new Object();
	/**
	 * Separator between application, type and name in cache keys, so "ab"+"c" and "a"+"bc" give
	 * different keys as long as no part contains this character.
	 */
	private static char delimeter = 127;

	
	/**
	 * Invokes at the first time when it is needed. This creates the workflow model property container instance and invokes other private instances' constructors.
	 */
	private WorkflowModelPropertyManager()
	{
		workflowModelPropertyList = new HashMap<String, Object>();
	}
	/**
	 * Returns workflow model property container instance. 
	 * If workflow model property container instance is not created yet, create instance and returns it. 
	 * @return workflow model property container instance
	 */
	public static WorkflowModelPropertyManager getInstance()
	{
		if (workflowModelPropertyManager == null)
		{
			workflowModelPropertyManager = new WorkflowModelPropertyManager();
		}
		return workflowModelPropertyManager;
	}
	/**
	 * Returns workflow model property which its name is application name, workflow type name, and workflow model property name.
	 * If there is no property in list, It will gets property and returns it.
	 * e.g.<CORE_APPLICATION><WORKFLOW_TYPE><DETACHPASV>
	 * @param p_appName application name.
	 * @param p_workflowType workflow type name.
	 * @param p_workflowName workflow model property name.
	 * @return workflow model property.
	 */
	public Object getWorkflowModelProperty(String p_appName,
			String p_workflowType, String p_workflowName)
	{
		// Every part must be non-null, since trim() is called on each. Blank parts are rejected
		// here so they never reach the provider or the cache.
		if (p_appName.trim().equals("") || p_workflowType.trim().equals("") || p_workflowName.trim().equals(""))
		{
			LogExecuter.getInstance()
					.write(LogExecuter.getInstance().getDefaultLoggerName(),
							"Wrong Workflow Model Property Name was called. \r\n\tappName : " + p_appName.trim() + ", workflowType : " + p_workflowType.trim() + ", workflowName : " + p_workflowName,
						(short) 10);
			return null;
		}
		

		Node l_node = null;
		TreeListMap l_tree = null;

		String l_tempKey = p_appName + WorkflowModelPropertyManager.delimeter + p_workflowType	+ WorkflowModelPropertyManager.delimeter + p_workflowName;

		// containsKey is used rather than a null check, so a cached null counts as a hit and the
		// provider is not asked again until the refresh thread removes the key. Both are read under
		// the lock that guards the map's changes.
		boolean l_cached;
		Object l_cachedProperty;
		synchronized (lockObj)
		{
			l_cached = workflowModelPropertyList.containsKey(l_tempKey);
			l_cachedProperty = workflowModelPropertyList.get(l_tempKey);
		}
		if (l_cached)
		{
			return l_cachedProperty;
		}
		else
		{
			// initialize() must have set the provider before the first lookup that misses the
			// cache.
			String l_xmlCode = workflowModelPropertyProvider.getWorkflowModelProperty(p_appName, p_workflowType,p_workflowName);
			if (l_xmlCode == null || l_xmlCode.trim().equals(""))
			{
				synchronized (lockObj)
				{
					workflowModelPropertyList.put(l_tempKey, null);
				}
				return null;
			}

			// On a parse error the error is logged, and whatever l_tree holds is still cached
			// below: null if the reader failed, or a partly built tree if building failed. The
			// same code is not parsed again until a refresh removes the key.
			try
			{
				XmlReader l_reader = new XmlReader(l_xmlCode);

				l_node = l_reader.getNode("/");
				// The tree root takes the name of the node returned for "/", and that node's
				// attributes and children are copied under it.
				l_tree = new TreeListMap(l_node.getNodeName());
				buildTreeNode(l_node, l_tree.getRootNode());
			}
			catch (Exception ex)
			{
				LogExecuter.getInstance().write(LogExecuter.getInstance()
						.getDefaultLoggerName(),
						"WorkflowModelPropertyManager\tgetWorkflowModelProperty\tThere is Invalid Workflow Model Property. Error was occured on parsing XmlDocument.\r\n\t"
								+ l_tempKey + "\r\n\t"
								+ "XmlCode : "
								+ l_xmlCode+"\r\n\t"
								+ StringHandler.getStackTrace(ex),
						(short) 10);

				if (WorkflowDebugger.getWorkflowDebugger("") != null)
					WorkflowDebugger.writeLogFile("WorkflowModelPropertyManager", "getWorkflowModelProperty",
							"There is Invalid Workflow Model Property. Error was occured on parsing XmlDocument.\r\n\t"
							+ l_tempKey + "\r\n\t"
							+ "XmlCode : "
							+ l_xmlCode+"\r\n\t"
							+ StringHandler.getStackTrace(ex));
			}

			synchronized (lockObj)
			{
				workflowModelPropertyList.put(l_tempKey, l_tree);
			}


			return l_tree;
		}
	}

	/**
	 * Analyze xml's node and make tree list.
	 * @param p_node target node.
	 * @param p_treeNode parent node.
	 */
	private static void buildTreeNode(Node p_node, TreeNode p_treeNode)
	{
		// Copies attributes as name/value pairs, then adds every DOM child node, including text
		// and comment nodes (named "#text" and "#comment"), and recurses into each. A null node
		// leaves the tree node unchanged.
		NamedNodeMap l_attributes;
		NodeList l_children;
		Node l_node = null;
		TreeNode l_treeNode = null;
		if (p_node != null)
		{
			if (p_node.hasAttributes())
			{
				l_attributes = p_node.getAttributes();

				for (int i = 0; i < l_attributes.getLength(); i++)
				{
					l_node = l_attributes.item(i);
					p_treeNode.putAttribute(l_node.getNodeName(), l_node.getNodeValue());
				}
			}

			if (p_node.hasChildNodes())
			{
				l_children = p_node.getChildNodes();

				for (int i = 0; i < l_children.getLength(); i++)
				{
					l_node = l_children.item(i);
					l_treeNode = new TreeNode(l_node.getNodeName());
					p_treeNode.addChild(l_treeNode);
					buildTreeNode(l_node, l_treeNode);
				}
			}
		}
	}
	/**
	 * Sets additional information and starts refresh checking thread.
	 * @param workflowModelPropertyProvider workflow model property provider which provides property code.
	 */
	public void initialize(IWorkflowModelPropertyProvider workflowModelPropertyProvider)
	{
		synchronized (this)
		{
			// The provider is set before the thread starts, because the refresh loop calls it on
			// its first pass.
			this.workflowModelPropertyProvider = workflowModelPropertyProvider;

			// initializes last refresh time with current time.
			this.lastRefreshedTime = new Date(System.currentTimeMillis());

			// One refresh thread serves every later provider too.
			if (workflowModelPropertyRefreshChecker == null)
			{
				workflowModelPropertyRefreshChecker = new Thread(new ThreadStart(this,
						"TRefreshWorkflowModelProperty"));
				workflowModelPropertyRefreshChecker
						.setName("WorkflowModelPropertyContainer : TRefreshWorkflowModelProperty");
				workflowModelPropertyRefreshChecker.start();
			}
		}
	}
	
	
	/**
	 * Load refresh list.
	 * And if refresh list's releasedDate is later then updates property list's property.
	 */
	public void TRefreshWorkflowModelProperty()
	{
		// Polls every 3 seconds with no end condition. Each failure is logged and the loop goes
		// on, and an interrupt during the sleep is ignored.
		ArrayList<WorkflowModelPropertyList> l_listToRefresh = null;

		while (true)
		{
			try
			{
				l_listToRefresh = workflowModelPropertyProvider.getRefreshWorkflowModelPropertyList(lastRefreshedTime);
				if (l_listToRefresh != null && l_listToRefresh.size() > 0)
				{
					for (WorkflowModelPropertyList l_wmpl : l_listToRefresh)
					{
						String l_tempKey = l_wmpl.appName + delimeter + l_wmpl.workflowType + delimeter + l_wmpl.workflowName;
						// lastRefreshedTime ends at the releasedDate of the last listed item, and
						// the next poll asks for changes after that time.
						lastRefreshedTime = l_wmpl.releasedDate;
						synchronized (lockObj)
						{
							// The key is removed first so the call below misses the cache and
							// loads fresh code from the provider.
							this.workflowModelPropertyList.remove(l_tempKey);
						}
						getWorkflowModelProperty(l_wmpl.appName, l_wmpl.workflowType, l_wmpl.workflowName);
					}
				}
			}
			catch (Exception e)
			{
				LogExecuter.getInstance().write(
						LogExecuter.getInstance().getDefaultLoggerName(),
						StringHandler.getStackTrace(e), (short) 10);

				if (WorkflowDebugger.getWorkflowDebugger("") != null)
					WorkflowDebugger.writeLogFile("WorkflowModelPropertyManager",
							"TRefreshWorkflowModelProperty", StringHandler.getStackTrace(e));
			}
			finally
			{
				try
				{
					Thread.sleep(3000);
				}
				catch (InterruptedException e)
				{

				}
			}
		}
	}

}
