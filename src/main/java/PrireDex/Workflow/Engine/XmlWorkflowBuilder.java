package PrireDex.Workflow.Engine;

import PrireDex.PeakPerformance.Utility.Collections.ListHashMap;
import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.PeakPerformance.Utility.Xml.XmlReader;
import PrireDex.Workflow.Activity.ActivityContainer;
import PrireDex.Workflow.Activity.ActivityManager;
import PrireDex.Workflow.Exception.WorkflowNotFoundException;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The block stacks and startActivity are instance fields shared by all nested build calls, so a
 * builder runs one build at a time.
 */
public class XmlWorkflowBuilder implements IWorkflowBuilder {
  // Field Declaration Section
  private IWorkflowCodeProvider codeProvider = null;
  /**
   * This is a stack of break targets, one entry per enclosing While, Switch or For. Each entry
   * holds the activity after that block. It is read and popped by index, so its insertion order is
   * what matters.
   */
  private ListHashMap<String, FlowActivity> blockedActivity = new ListHashMap<String, FlowActivity>();
  /**
   * This is a stack of continue targets, parallel to blockedActivity. Each entry holds the block
   * activity itself.
   */
  private ListHashMap<String, FlowActivity> continueRefActivity =
      new ListHashMap<String, FlowActivity>();
  private FlowActivity startActivity = null;

  // Constructor Section
  public XmlWorkflowBuilder(IWorkflowCodeProvider codeProvider) {
    this.codeProvider = codeProvider;
  }

  // Interface Method Declaration Section
  public IWorkflow buildWorkflow(String applicationName, String workflowType, String workflowName,
      String event, long deployedTime) throws Exception {
    IWorkflow result = null;
    WorkflowAttribute workflowAttribute =
        this.codeProvider.getTextCode(applicationName, workflowType, workflowName, event,
            deployedTime);
    String xmlCode = workflowAttribute == null ? null : workflowAttribute.getTextCode();
    FlowActivity rootActivity = null;
    try {
      if (xmlCode == null || xmlCode.trim().length() <= 0) {
        String message =
            "The Workflow is not found. Application Name is " + " " + applicationName
                + ", and the workflow type is " + workflowType + ", and the workflow name is"
                + " " + workflowName + ", and the method name is " + event
                + ", and the deployed time (long) " + deployedTime;

        WorkflowLogger.writeLog("XmlWorkflowBuilder", "buildWorkflow", message, (short) 10);
        throw new WorkflowNotFoundException(message);
      }

      XmlReader reader = new XmlReader(xmlCode);
      Node node = reader.getNode("/Flow");

      Node currentNode = null;
      FlowActivity currentActivity = null;

      node = node.getFirstChild();

      HashMap<String, String> workflowVariables = new HashMap<String, String>();

      currentNode = node.getNodeType() == Node.ELEMENT_NODE ? node : XmlWorkflowBuilder.findNextNode(node, workflowVariables);
      currentActivity = createActivity(currentNode);
      rootActivity = currentActivity;

      // Exception flows are attached to the start activity and referred to from the other flows
      this.startActivity = rootActivity;

      Node nextNode = XmlWorkflowBuilder.findNextNode(currentNode, workflowVariables);

      // Exception flows are built before the main flow so that exception references in the main
      // flow can find them on the start activity.
      if (nextNode != null && nextNode.getNodeName().equals("Exceptions")) {
        // Exception situation
        buildExceptionFlowActivity(nextNode, currentActivity, null, workflowVariables);

        // The start activity links to the element after the Exceptions node, and the main flow
        // is built from there.
        Node flowNode = XmlWorkflowBuilder.findNextNode(nextNode, workflowVariables);
        FlowActivity flowActivity = createActivity(flowNode);
        this.buildActivity(currentNode, currentActivity, flowActivity, workflowVariables);
        this.buildFlowActivity(flowNode, flowActivity, null, workflowVariables);
      } else {
        this.buildFlowActivity(currentNode, currentActivity, null, workflowVariables);
      }

      result =
          new XmlWorkflow(applicationName, rootActivity, workflowVariables, workflowAttribute,
              false);
    } catch (WorkflowNotFoundException wnfe) {
      // This exception was already logged when it was thrown, so it is rethrown here without the
      // stack-trace logging below.
      throw wnfe;
    } catch (Exception e) {
      WorkflowLogger.writeLog("XmlWorkflowBuilder", "buildWorkflow",
          StringHandler.getStackTrace(e), (short) 10);
      throw e;
    }

    return result;
  }

  /**
   * It builds SubWorkflow.
   */
  public IWorkflow buildWorkflow(String subWorkflowName, long deployedTime) throws Exception {
    IWorkflow result = null;
    WorkflowAttribute workflowAttribute =
        this.codeProvider.getTextCode("", "", subWorkflowName, "", deployedTime);
    String xmlCode = workflowAttribute == null ? null : workflowAttribute.getTextCode();

    FlowActivity rootActivity = null;

    try {
      if (xmlCode == null || xmlCode.trim().length() <= 0) {
        String message =
            "The SubWorkflow is not found." + ", and the workflow name is "
                + subWorkflowName + ", and the deployed time (long) " + deployedTime;
        WorkflowLogger.writeLog("XmlWorkflowBuilder", "buildWorkflow", message, (short) 10);
        throw new WorkflowNotFoundException(message);
      }

      XmlReader reader = new XmlReader(xmlCode);
      Node node = reader.getNode("/Flow");

      Node currentNode = null;
      FlowActivity currentActivity = null;

      node = node.getFirstChild();

      HashMap<String, String> workflowVariables = new HashMap<String, String>();

      currentNode = node.getNodeType() == Node.ELEMENT_NODE ? node : XmlWorkflowBuilder.findNextNode(node, workflowVariables);
      currentActivity = createActivity(currentNode);
      rootActivity = currentActivity;

      // startActivity is not set here, so exception references inside a subworkflow resolve
      // against the start activity this builder stored last. Subworkflows do not handle a
      // top-level Exceptions block.
      this.buildFlowActivity(currentNode, currentActivity, null, workflowVariables);
      result =
          new XmlWorkflow(subWorkflowName, rootActivity, workflowVariables, workflowAttribute, true);

    } catch (WorkflowNotFoundException wnfe) {
      throw wnfe;
    } catch (Exception e) {
      WorkflowLogger.writeLog("XmlWorkflowBuilder", "buildWorkflow",
          StringHandler.getStackTrace(e), (short) 10);
      throw e;
    }

    return result;
  }

  // Private or Protected Method Declaration Section
  /**
   * This method is used private to creating the activity.
   *
   * @param node workflow xml node.
   * @return FlowActivity.
   */
  private FlowActivity createActivity(Node node) throws Exception {
    FlowActivity result = null;

    String activityName = null;
    String version = null;
    String type = null;
    String method = null;
    ActivityContainer activityContainer = null;

    // Break and Continue may omit the name attribute, in which case the element name is used.
    // Version defaults to "1" for all nodes.
    if (node.getNodeName().equals("Break") || node.getNodeName().equals("Continue")) {
      activityName = XmlReader.selectAttribute(node, "name");

      if (activityName == null)
        activityName = node.getNodeName();

      version = XmlReader.selectAttribute(node, "version", "1");
      type = node.getNodeName();
    } else {
      activityName = XmlReader.selectAttribute(node, "name");
      version = XmlReader.selectAttribute(node, "version", "1");
      type = node.getNodeName();
      activityContainer = null;

      // For Invoke, the activity type comes from the type attribute, not the element name. Method
      // is set only here and stays null for other nodes.
      if (type.equals("Invoke")) {
        type = XmlReader.selectAttribute(node, "type");
        method = XmlReader.selectAttribute(node, "method");
      }
    }

    // The subworkflow is preloaded by its method name while the workflow is being built.
    if (type.equals("SubWorkflow")) {
      // It preloads the subworkflow
      SubWorkflowManager.getInstance().getSubWorkflowContainer(method);
      activityContainer = ActivityManager.getActivityManager().getActivity(type, version);

      result = new FlowActivity(type, activityName, method, activityContainer);
    } else {
      activityContainer = ActivityManager.getActivityManager().getActivity(type, version);
      result = new FlowActivity(type, activityName, method, activityContainer);
    }

    return result;
  }

  /**
   * This method is used private to building the workflow flowActivity.
   * <P>
   *
   * @param node workflow xml node.
   * @param currentActivity the current activity.
   * @param nextActivity the next activity.
   * @param workflowVariables the workflow variables.
   */
  private void buildActivity(Node node, FlowActivity currentActivity, FlowActivity nextActivity,
      HashMap<String, String> workflowVariables) throws Exception {
    if (node.getNodeName().equals("If")) {
      buildIfActivity(node, currentActivity, nextActivity, workflowVariables);
    } else if (node.getNodeName().equals("Invoke")) {
      buildInvokeActivity(node, currentActivity, nextActivity, workflowVariables);
    } else if (node.getNodeName().equals("While")) {
      currentActivity.setIsBlockedActivity(true);
      // The push happens before the body is built so a Break or Continue inside it sees this block
      // on top. The pops after the call restore the enclosing block's targets.
      this.blockedActivity.put(currentActivity.getName(), nextActivity);
      this.continueRefActivity.put(currentActivity.getName(), currentActivity);
      buildWhileActivity(node, currentActivity, nextActivity, workflowVariables);
      this.blockedActivity.remove(this.blockedActivity.size() - 1);
      this.continueRefActivity.remove(this.continueRefActivity.size() - 1);
    } else if (node.getNodeName().equals("Switch")) {
      // A Switch is pushed like a loop. A Break inside a case leaves the Switch, and a Continue
      // re-enters the Switch rather than an enclosing loop.
      currentActivity.setIsBlockedActivity(true);
      this.blockedActivity.put(currentActivity.getName(), nextActivity);
      this.continueRefActivity.put(currentActivity.getName(), currentActivity);
      buildSwitchActivity(node, currentActivity, nextActivity, workflowVariables);
      this.blockedActivity.remove(this.blockedActivity.size() - 1);
      this.continueRefActivity.remove(this.continueRefActivity.size() - 1);
    } else if (node.getNodeName().equals("For")) {
      currentActivity.setIsBlockedActivity(true);
      this.blockedActivity.put(currentActivity.getName(), nextActivity);
      this.continueRefActivity.put(currentActivity.getName(), currentActivity);
      buildForActivity(node, currentActivity, nextActivity, workflowVariables);
      this.blockedActivity.remove(this.blockedActivity.size() - 1);
      this.continueRefActivity.remove(this.continueRefActivity.size() - 1);
    } else if (node.getNodeName().equals("Break")) {
      buildBreakActivity(node, currentActivity, nextActivity, workflowVariables);
    } else if (node.getNodeName().equals("Continue")) {
      buildContinueActivity(node, currentActivity, nextActivity, workflowVariables);
    } else if (node.getNodeName().equals("Terminate")) {
      buildTerminateActivity(node, currentActivity, nextActivity, workflowVariables);
    } else if (node.getNodeName().equals("Start")) {
      buildStartActivity(node, currentActivity, nextActivity, workflowVariables);
    } else if (node.getNodeName().equals("Variables")) {
      buildVariablesActivity(node, currentActivity, nextActivity, workflowVariables);
    } else if (node.getNodeName().equals("Exception")) {
      buildExceptionActivity(node, currentActivity, nextActivity, workflowVariables);
    } else if (node.getNodeName().equals("Exceptions")) {
      buildExceptionActivity(node, currentActivity, nextActivity, workflowVariables);
    }
  }

  /**
   * This method is used private to building the workflow flowActivity.
   * <P>
   *
   * @param flowNode an xml flow node.
   * @param currentActivity the current activity.
   * @param nextActivity the next activity.
   * @param workflowVariables the workflow variables.
   */
  private void buildFlowActivity(Node flowNode, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) throws Exception {
    Node currentNode = null;

    if (flowNode.getNodeName().equals("Exceptions")) {
      currentNode = XmlWorkflowBuilder.findNextNode(flowNode, workflowVariables);
    } else {
      currentNode = flowNode;
    }

    // Walks one sibling chain. The caller has already created the activity for the first node, and
    // each node's activity is created one step ahead so the current node can be linked to it. For
    // nodes A, B, C with nextActivity X, the links are A to B, B to C, and C to X.
    FlowActivity nodeActivity = currentActivity;
    Node nextNode = XmlWorkflowBuilder.findNextNode(currentNode, workflowVariables);
    if (nextNode != null) {
      FlowActivity nextFlowActivity = createActivity(nextNode);

      while (true) {
        this.buildActivity(currentNode, nodeActivity, nextFlowActivity, workflowVariables);
        currentNode = nextNode;
        nodeActivity = nextFlowActivity;

        nextNode = XmlWorkflowBuilder.findNextNode(currentNode, workflowVariables);
        if (nextNode == null) {
          break;
        }

        // An Exceptions block inside a chain is built onto the start activity and then skipped.
        // The node before it links to the node after it. If nothing follows, the node before it
        // takes nextActivity.
        if (nextNode.getNodeName().equals("Exceptions")) {
          // For the exception situation
          Node exceptionsNode = nextNode;

          buildExceptionFlowActivity(exceptionsNode, this.startActivity, null, workflowVariables);

          nextNode = XmlWorkflowBuilder.findNextNode(exceptionsNode, workflowVariables);
          if (nextNode == null) {
            break;
          }

          nextFlowActivity = createActivity(nextNode);
        } else {
          nextFlowActivity = createActivity(nextNode);
        }
      }
    }

    // The last node in the chain continues to the caller's nextActivity, so a nested body rejoins
    // the statement after its block. If the chain has only one node, this is the only link made.
    this.buildActivity(currentNode, nodeActivity, nextActivity, workflowVariables);
  }

  /**
   * This method is used private to building the exception flows.
   *
   * @param exceptionsNode exceptionsNodes.
   * @param currentActivity current flow activity.
   * @param nextActivity next flow activity.
   * @param workflowVariables workflow Variable.
   */
  private void buildExceptionFlowActivity(Node exceptionsNode, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) throws Exception {
    NodeList exceptionNodes = XmlReader.selectNodeList(exceptionsNode, "Exception");
    for (int i = 0; i < exceptionNodes.getLength(); i++) {
      Node currentNode = exceptionNodes.item(i);

      FlowActivity nodeActivity = createActivity(currentNode);

      FlowActivity startFlowActivity = nodeActivity;
      String activityName = nodeActivity.getName();

      Node nextNode = XmlWorkflowBuilder.findNextNode(currentNode, workflowVariables);

      FlowActivity nextFlowActivity = nextNode == null ? null : createActivity(nextNode);

      while (nextNode != null) {
        // Each Exception activity links by NEXT to the first activity of its own Flow body.
        this.buildActivity(currentNode, nodeActivity, nextFlowActivity, workflowVariables);
        currentNode = nextNode;
        nodeActivity = nextFlowActivity;

        nextNode = XmlWorkflowBuilder.findNextNode(currentNode, workflowVariables);
        if (nextNode == null)
          break;

        nextFlowActivity = createActivity(nextNode);
      }
      // The body's last activity, or the Exception itself when the body is empty, continues to
      // nextActivity.
      this.buildActivity(currentNode, nodeActivity, nextActivity, workflowVariables);

      // The flow is registered under the Exception's name both as a branch and as an exception
      // flow, so later exception lookups by that name find it.
      currentActivity.addNextFlowActivity(activityName, startFlowActivity);
      currentActivity.addExceptionFlowActivity(activityName, startFlowActivity);
    }
  }

  /**
   * This method is used private to building the workflow invoke flowActivity.
   * <P>
   *
   * @param node an xml flow node.
   * @param currentActivity the current activity.
   * @param nextActivity the next activity.
   */
  private void buildInvokeActivity(Node node, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) throws Exception {
    Node propertyNode = null;

    String type = null;

    type = XmlReader.selectAttribute(node, "type");
    if ("SubWorkflow".equals(type)) {
      String method = XmlReader.selectAttribute(node, "method");

      // The subworkflow code is fetched with empty application, type and event values and a
      // deployed time of -1. Its text becomes the activity property.
      WorkflowAttribute workflowAtt = codeProvider.getTextCode("", "", method, "", -1L);
      String code = workflowAtt.getTextCode();
      currentActivity.setProperty(code);
      currentActivity.addNextFlowActivity("NEXT", nextActivity);
    } else {
      String exception = XmlReader.selectAttribute(node, "exception");
      if (exception != null && !exception.equals("")) {
        // The exception flow is looked up by name on the start activity while the graph is being
        // built. The Exceptions block that declares it must therefore come before this node in the
        // document.
        FlowActivity exceptionActivity = this.startActivity.getExcpetionFlowActivity(exception);
        currentActivity.addNextFlowActivity("EXCEPTION", exceptionActivity);

        // This marks the activity as having an exception route. For an activity named Step1, the
        // key is "Step1.[exception]" and the value is "Y".
        workflowVariables.put(currentActivity.getName() + "." + "[exception]", "Y");
      }

      propertyNode = XmlReader.selectNode(node, "Property");
      currentActivity.setProperty(XmlReader.getInnerXml(propertyNode));
      currentActivity.addNextFlowActivity("NEXT", nextActivity);
    }
  }

  /**
   * This method is used private to building the workflow if flowActivity.
   * <P>
   *
   * @param node xml node.
   * @param currentActivity workflow currentActivity.
   * @param nextActivity workflow nextActivity.
   */
  private void buildIfActivity(Node node, FlowActivity currentActivity, FlowActivity nextActivity,
      HashMap<String, String> workflowVariables) throws Exception {
    Node childNode = XmlReader.selectNode(node, "Condition");
    FlowActivity branchActivity = null;

    // The serialized Condition element becomes the If activity's property.
    currentActivity.setProperty(XmlReader.toString((Element) childNode));

    childNode = XmlReader.selectNode(node, "Flow");
    Node ifCurrentNode = childNode.getFirstChild();

    // Skips leading non-element nodes such as white space
    if (ifCurrentNode != null && ifCurrentNode.getNodeType() != Node.ELEMENT_NODE) {
      ifCurrentNode = XmlWorkflowBuilder.findNextNode(ifCurrentNode, workflowVariables);
    }

    if (ifCurrentNode != null) {
      branchActivity = createActivity(ifCurrentNode);

      String exception = XmlReader.selectAttribute(node, "exception");
      if (exception != null && !exception.equals("")) {
        FlowActivity exceptionActivity = this.startActivity.getExcpetionFlowActivity(exception);
        currentActivity.addNextFlowActivity("EXCEPTION", exceptionActivity);

        workflowVariables.put(currentActivity.getName() + "." + "[exception]", "Y");
      }
      currentActivity.addNextFlowActivity("TRUE", branchActivity);

      this.buildFlowActivity(ifCurrentNode, branchActivity, nextActivity, workflowVariables);
    } else {
      // This is a situation without 'then' flow statement.
      currentActivity.addNextFlowActivity("TRUE", nextActivity);
    }

    NodeList elseIfNodeList = null;
    Node elseIfNode = null;

    elseIfNodeList = XmlReader.selectNodeList(node, "ElseIf");
    FlowActivity elseActivity = null;
    elseActivity = currentActivity;
    // Each ElseIf becomes its own condition activity reached by FALSE from the previous condition.
    // elseActivity tracks the last condition in the chain.
    for (int i = 0; i < elseIfNodeList.getLength(); i++) {
      elseIfNode = elseIfNodeList.item(i);

      branchActivity = this.createActivity(elseIfNode);

      String exception = XmlReader.selectAttribute(elseIfNode, "exception");
      if (exception != null && !exception.equals("")) {
        FlowActivity exceptionActivity = this.startActivity.getExcpetionFlowActivity(exception);
        branchActivity.addNextFlowActivity("EXCEPTION", exceptionActivity);

        workflowVariables.put(branchActivity.getName() + "." + "[exception]", "Y");
      }

      // Example chain for If c1, ElseIf c2, Else. The If goes TRUE to body1 and FALSE to the
      // ElseIf. The ElseIf goes TRUE to body2 and FALSE to the Else. The Else goes NEXT to body3.
      // Every body ends at nextActivity.
      elseActivity.addNextFlowActivity("FALSE", branchActivity);

      childNode = XmlReader.selectNode(elseIfNode, "Condition");
      branchActivity.setProperty(XmlReader.toString((Element) childNode));

      Node elseIfCurrentNode = XmlReader.selectNode(elseIfNode, "Flow");
      elseIfCurrentNode = elseIfCurrentNode.getFirstChild();

      if (elseIfCurrentNode != null && elseIfCurrentNode.getNodeType() != Node.ELEMENT_NODE) {
        elseIfCurrentNode = XmlWorkflowBuilder.findNextNode(elseIfCurrentNode, workflowVariables);
      }

      elseActivity = branchActivity;

      if (elseIfCurrentNode != null) {
        branchActivity = this.createActivity(elseIfCurrentNode);

        exception = XmlReader.selectAttribute(elseIfCurrentNode, "exception");
        if (exception != null && !exception.equals("")) {
          FlowActivity exceptionActivity =
              this.startActivity.getExcpetionFlowActivity(exception);
          branchActivity.addNextFlowActivity("EXCEPTION", exceptionActivity);

          workflowVariables.put(branchActivity.getName() + "." + "[exception]", "Y");
        }
        elseActivity.addNextFlowActivity("TRUE", branchActivity);
        this.buildFlowActivity(elseIfCurrentNode, branchActivity, nextActivity, workflowVariables);
      } else {
        // If an ElseIf body is empty, its TRUE branch goes directly to the statement after the If.
        elseActivity.addNextFlowActivity("TRUE", nextActivity);
      }
    }

    Node elseNode = XmlReader.selectNode(node, "Else");
    if (elseNode != null) {
      branchActivity = this.createActivity(elseNode);
      elseActivity.addNextFlowActivity("FALSE", branchActivity);

      String exception = XmlReader.selectAttribute(elseNode, "exception");
      if (exception != null && !exception.equals("")) {
        FlowActivity exceptionActivity = this.startActivity.getExcpetionFlowActivity(exception);
        branchActivity.addNextFlowActivity("EXCEPTION", exceptionActivity);

        workflowVariables.put(branchActivity.getName() + "." + "[exception]", "Y");
      }

      Node elseCurrentNode = XmlReader.selectNode(elseNode, "Flow");
      elseCurrentNode = elseCurrentNode.getFirstChild();

      if (elseCurrentNode != null) {
        if (elseCurrentNode.getNodeType() != Node.ELEMENT_NODE) {
          elseCurrentNode = XmlWorkflowBuilder.findNextNode(elseCurrentNode, workflowVariables);
        }

        elseActivity = branchActivity;

        if (elseCurrentNode != null) {
          branchActivity = this.createActivity(elseCurrentNode);

          exception = XmlReader.selectAttribute(elseCurrentNode, "exception");
          if (exception != null && !exception.equals("")) {
            FlowActivity exceptionActivity =
                this.startActivity.getExcpetionFlowActivity(exception);
            branchActivity.addNextFlowActivity("EXCEPTION", exceptionActivity);

            workflowVariables.put(branchActivity.getName() + "." + "[exception]", "Y");
          }
          elseActivity.addNextFlowActivity("NEXT", branchActivity);
          this.buildFlowActivity(elseCurrentNode, branchActivity, nextActivity, workflowVariables);
        } else {
          elseActivity.addNextFlowActivity("NEXT", nextActivity);
        }
      } else {
        elseActivity = branchActivity;
        // If an Else has no Flow children, the Else activity goes directly to nextActivity.
        elseActivity.addNextFlowActivity("NEXT", nextActivity);
      }
    } else {
      // Without an Else, the last condition's FALSE branch goes to the statement after the If.
      elseActivity.addNextFlowActivity("FALSE", nextActivity);
    }
  }

  /**
   * This method is used private to building the workflow while flowActivity.
   * <P>
   *
   * @param node xml node.
   * @param currentActivity workflow currentActivity.
   * @param nextActivity workflow nextActivity.
   * @param workflowVariables Runtime variables of workflow.
   */
  private void buildWhileActivity(Node node, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) throws Exception {
    FlowActivity branchActivity = null;

    Node childNode = XmlReader.selectNode(node, "Condition");
    currentActivity.setProperty(XmlReader.toString((Element) childNode));

    FlowActivity whileActivity = currentActivity;
    // FALSE is the loop exit and is linked before the body, so it exists even when the body is
    // empty.
    whileActivity.addNextFlowActivity("FALSE", nextActivity);

    childNode = XmlReader.selectNode(node, "Flow");

    Node whileCurrentNode = childNode.getFirstChild();

    // Skips leading non-element nodes such as white space
    if (whileCurrentNode != null) {
      if (whileCurrentNode.getNodeType() != Node.ELEMENT_NODE) {
        whileCurrentNode = XmlWorkflowBuilder.findNextNode(whileCurrentNode, workflowVariables);
      }
    }

    if (whileCurrentNode != null) {
      branchActivity = createActivity(whileCurrentNode);

      String exception = XmlReader.selectAttribute(node, "exception");
      if (exception != null && !exception.equals("")) {
        FlowActivity exceptionActivity = this.startActivity.getExcpetionFlowActivity(exception);
        currentActivity.addNextFlowActivity("EXCEPTION", exceptionActivity);

        workflowVariables.put(currentActivity.getName() + "." + "[exception]", "Y");
      }
      whileActivity.addNextFlowActivity("TRUE", branchActivity);

      // The body's last activity continues to the While activity itself, which closes the loop.
      this.buildFlowActivity(whileCurrentNode, branchActivity, whileActivity, workflowVariables);
    } else {
      // This is a situation without 'then' flow statement.
      currentActivity.addNextFlowActivity("FALSE", nextActivity);
    }

  }

  /**
   * This method is used private to building the workflow switch flowActivity.
   * <P>
   *
   * @param node an xml flow node.
   * @param currentActivity the current activity.
   * @param nextActivity the next activity.
   * @param workflowVariables Runtime variables of workflow.
   */
  private void buildSwitchActivity(Node node, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) throws Exception {
    FlowActivity branchActivity = null;

    FlowActivity switchActivity = null;
    // The whole Switch element is stored as the property, so its cases are available at run time.
    currentActivity.setProperty(XmlReader.toString((Element) node));

    Node defaultNode = XmlReader.selectNode(node, "Default");
    switchActivity = currentActivity;
    if (defaultNode == null) {
      // Without a Default element, unmatched values go directly to the statement after the Switch.
      currentActivity.addNextFlowActivity("Default", nextActivity);
    } else {
      Node defaultCurrentNode = XmlReader.selectNode(defaultNode, "Flow");
      defaultCurrentNode = defaultCurrentNode.getFirstChild();

      if (defaultCurrentNode != null) {
        if (defaultCurrentNode.getNodeType() != Node.ELEMENT_NODE) {
          defaultCurrentNode = XmlWorkflowBuilder.findNextNode(defaultCurrentNode, workflowVariables);
        }

      }

      if (defaultCurrentNode != null) {
        branchActivity = createActivity(defaultCurrentNode);

        switchActivity.addNextFlowActivity("Default", branchActivity);

        this.buildFlowActivity(defaultCurrentNode, branchActivity, nextActivity, workflowVariables);
      } else {
        switchActivity.addNextFlowActivity("Default", nextActivity);
      }

    }

    NodeList caseNodeList = null;
    Node caseNode = null;

    caseNodeList = XmlReader.selectNodeList(node, "Case");
    for (int i = 0; i < caseNodeList.getLength(); i++) {
      caseNode = caseNodeList.item(i);

      Node caseCurrentNode = XmlReader.selectNode(caseNode, "Flow");
      caseCurrentNode = caseCurrentNode.getFirstChild();

      if (caseCurrentNode != null) {
        if (caseCurrentNode.getNodeType() != Node.ELEMENT_NODE) {
          caseCurrentNode = XmlWorkflowBuilder.findNextNode(caseCurrentNode, workflowVariables);
        }

      }

      if (caseCurrentNode != null) {
        branchActivity = createActivity(caseCurrentNode);

        String value = XmlReader.selectAttribute(caseNode, "value");
        // Cases are keyed by their value attribute. A Case with an empty body gets no link.
        switchActivity.addNextFlowActivity(value, branchActivity);

        // Each case body rejoins nextActivity, so control never falls through into the next case.
        this.buildFlowActivity(caseCurrentNode, branchActivity, nextActivity, workflowVariables);
      }
    }
  }

  /**
   * This method is used private to building the workflow for flowActivity.
   * <P>
   *
   * @param node an xml flow node.
   * @param currentActivity the current activity.
   * @param nextActivity the next activity.
   * @param workflowVariables the workflow variables.
   */
  private void buildForActivity(Node node, FlowActivity currentActivity, FlowActivity nextActivity,
      HashMap<String, String> workflowVariables) throws Exception {
    FlowActivity branchActivity = null;
    FlowActivity forActivity = null;

    currentActivity.setProperty(XmlReader.toString((Element) node));

    forActivity = currentActivity;
    // The whole For element is the property. FALSE is the exit, and the body's last activity
    // continues back to the For activity.
    forActivity.addNextFlowActivity("FALSE", nextActivity);

    String exception = XmlReader.selectAttribute(node, "exception");
    if (exception != null && !exception.equals("")) {
      FlowActivity exceptionActivity = this.startActivity.getExcpetionFlowActivity(exception);
      currentActivity.addNextFlowActivity("EXCEPTION", exceptionActivity);

      workflowVariables.put(currentActivity.getName() + "." + "[exception]", "Y");
    }

    Node childNode = XmlReader.selectNode(node, "Flow");

    Node forCurrentNode = childNode.getFirstChild();
    // Skips leading non-element nodes such as white space

    if (forCurrentNode != null) {
      if (forCurrentNode.getNodeType() != Node.ELEMENT_NODE) {
        forCurrentNode = XmlWorkflowBuilder.findNextNode(forCurrentNode, workflowVariables);
      }

    }
    if (forCurrentNode != null) {
      branchActivity = createActivity(forCurrentNode);

      exception = XmlReader.selectAttribute(forCurrentNode, "exception");
      if (exception != null && !exception.equals("")) {
        FlowActivity exceptionActivity = this.startActivity.getExcpetionFlowActivity(exception);
        branchActivity.addNextFlowActivity("EXCEPTION", exceptionActivity);
      }
      forActivity.addNextFlowActivity("TRUE", branchActivity);

      this.buildFlowActivity(forCurrentNode, branchActivity, forActivity, workflowVariables);
    } else {
      // This is a situation without 'then' flow statement.
      currentActivity.addNextFlowActivity("FALSE", nextActivity);
    }

  }

  /**
   * This method is used private to building the workflow Break flowActivity.
   * <P>
   *
   * @param node xml node.
   * @param currentActivity workflow currentActivity.
   * @param nextActivity workflow nextActivity.
   * @param workflowVariables Runtime variables of workflow.
   */
  private void buildBreakActivity(Node node, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) {
    FlowActivity nextFlowActivity = null;
    currentActivity.setProperty(XmlReader.toString((Element) node));

    // Break links to the activity after the innermost enclosing block, not to its own
    // nextActivity. It requires an enclosing While, Switch or For.
    nextFlowActivity = this.blockedActivity.get(this.blockedActivity.size() - 1);

    currentActivity.addNextFlowActivity("FALSE", nextFlowActivity);
  }

  /**
   * This method is used private to building the workflow Continue flowActivity.
   * <P>
   *
   * @param node xml node.
   * @param currentActivity workflow currentActivity.
   * @param nextActivity workflow nextActivity.
   * @param workflowVariables Runtime variables of workflow.
   */
  private void buildContinueActivity(Node node, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) {
    FlowActivity nextFlowActivity = null;
    currentActivity.setProperty(XmlReader.toString((Element) node));

    // Continue links back to the innermost block activity, so a While or For evaluates its
    // condition again.
    nextFlowActivity =
        this.continueRefActivity.get(this.continueRefActivity.size() - 1);

    currentActivity.addNextFlowActivity("FALSE", nextFlowActivity);
  }

  /**
   * This method is used private to building the workflow Terminate flowActivity.
   * <P>
   *
   * @param node xml node.
   * @param currentActivity workflow currentActivity.
   * @param nextActivity workflow nextActivity.
   * @param workflowVariables Runtime variables of workflow.
   */
  private void buildTerminateActivity(Node node, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) {
    // Terminate links under an empty key to null, so no activity follows it.
    currentActivity.addNextFlowActivity("", null);

  }

  /**
   * This method is used private to building the workflow Start flowActivity.
   * <P>
   *
   * @param node xml node.
   * @param currentActivity workflow currentActivity.
   * @param nextActivity workflow nextActivity.
   * @param workflowVariables Runtime variables of workflow.
   */
  private void buildStartActivity(Node node, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) {
    currentActivity.addNextFlowActivity("NEXT", nextActivity);
  }

  /**
   * This method is used private to building the workflow Variables flowActivity.
   * <P>
   *
   * @param node xml node.
   * @param currentActivity workflow currentActivity.
   * @param nextActivity workflow nextActivity.
   * @param workflowVariables Runtime variables of workflow.
   */
  private void buildVariablesActivity(Node node, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) {
    // The whole Variables element is kept as the property.
    currentActivity.setProperty(XmlReader.toString((Element) node));
    currentActivity.addNextFlowActivity("NEXT", nextActivity);
  }

  /**
   * Returns the next element sibling after the given node, skipping text and comment nodes, and
   * null when there is none. It never returns its argument. For an Exception node, the search
   * starts at the first child of its Flow, that child included, so the walk goes into the
   * exception's body instead of moving to its siblings.
   */
  private static Node findNextNode(Node node, HashMap<String, String> workflowVariables) {
    Node result = null;
    Node candidate = null;

    if (node.getNodeName().equals("Exception")) {
      candidate = XmlReader.selectNode(node, "Flow").getFirstChild();
    } else {
      candidate = node.getNextSibling();
    }

    do {
      if (candidate == null) {
        break;
      } else if (candidate.getNodeType() == Node.ELEMENT_NODE) {
        result = candidate;
        break;
      }

      candidate = candidate.getNextSibling();
    } while (true);

    return result;
  }

  private void buildExceptionActivity(Node node, FlowActivity currentActivity,
      FlowActivity nextActivity, HashMap<String, String> workflowVariables) {
    currentActivity.addNextFlowActivity("NEXT", nextActivity);
  }

}
