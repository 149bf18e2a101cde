/*
 * Writes a workflow log entry whose log type, level and message are each either a literal or a
 * reference to an activity or workflow variable, read from an ActivityProperty. execute runs only
 * for the method name Write, passes the property to write, and reports the logged message in upper
 * case as the result.
 */
package PrireDex.Workflow.Activity;

import PrireDex.PeakPerformance.Utility.StringHandler;
import PrireDex.Workflow.Engine.WorkflowContext;
import PrireDex.Workflow.Engine.WorkflowContext.LogType;

public class FootPrintActivity implements IActivity {

  @Override
  public void execute(String p_name, String p_methodName, WorkflowContext p_context, IProperty p_property, ActivityOutput p_activityOutput) {
    String l_result = null;
    if(p_methodName.equals("Write")) {
      try {
        l_result = write(p_property, p_context);
        p_activityOutput.setResult(l_result.toUpperCase());
        p_context.writeLog("FootPrintActivity", "execute", "moehotd : " + p_methodName + ", Result : " + l_result, LogType.INFO, (short) 20);
      } catch (Exception e) {
        p_context.writeLog("FootPrintActivity", "execute", "moehotd : " + p_methodName + "\n" + StringHandler.getStackTrace(e), LogType.INFO, (short) 10);
        Variable l_hasExceptionV = p_context.getWorkflowVariable(p_name + ".[exception]"); 
        if(l_hasExceptionV != null && l_hasExceptionV.getValue().equals("Y")) {
          p_activityOutput.setResult("EXCEPTION");
        }
      }
    }
  }

  /**
   * Resolves the keys "type", "mode" and "message" in turn; each is taken literally when its
   * property type is "value", else treated as a reference split at its last dot into activity and
   * variable names.
   */
  private String write(IProperty p_property, WorkflowContext p_context) {
    String l_logType = null;
    short l_mode = -1;
    String l_message = null;
    String l_type = null;
    String l_value = null;
    String l_activityValue = null;
    String l_result = "";
    ActivityProperty l_property = (ActivityProperty) p_property;

    l_type = l_property.getType("type");
    if(l_type.equals("value")) {
      l_logType = l_property.getValue("type");
    } else {
      l_value = l_property.getValue("type");
      int l_mark = l_value.lastIndexOf(".");
      if(l_mark != -1) {
        l_activityValue = l_value.substring(0, l_mark);
        l_value = l_value.substring(l_mark + 1);
        l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
      } else {
        l_value = p_context.getWorkflowVariable(l_value).getValue();
      }
      l_logType = l_value;
    }
    LogType l_enumType = null;
    // The log type name is upper-cased before lookup, so "error" selects ERROR; an unknown name
    // throws and is handled in execute.
    l_enumType = WorkflowContext.LogType.valueOf(l_logType.toUpperCase());

    l_type = l_property.getType("mode");
    if(l_type.equals("value")) {
      l_value = l_property.getValue("mode");
    } else {
      l_value = l_property.getValue("mode");
      int l_mark = l_value.lastIndexOf(".");
      if(l_mark != -1) {
        l_activityValue = l_value.substring(0, l_mark);
        l_value = l_value.substring(l_mark + 1);
        l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
      } else {
        l_value = p_context.getWorkflowVariable(l_value).getValue();
      }
    }
    // Mode names are matched case-sensitively: RUN gives level 10, DEBUG 20, DEVELOP 30, and
    // anything else 40.
    if(l_value.equals("RUN")) {
      l_mode = 10;
    } else if(l_value.equals("DEBUG")) {
      l_mode = 20;
    } else if(l_value.equals("DEVELOP")) {
      l_mode = 30;
    } else {
      l_mode = 40;
    }

    l_type = l_property.getType("message");
    if(l_type.equals("value")) {
      l_message = l_property.getValue("message");
    } else {
      l_value = l_property.getValue("message");
      int l_mark = l_value.lastIndexOf(".");
      if(l_mark != -1) {
        l_activityValue = l_value.substring(0, l_mark);
        l_value = l_value.substring(l_mark + 1);
        l_value = p_context.getActivityVariable(l_activityValue, l_value).getValue();
      } else {
        l_value = p_context.getWorkflowVariable(l_value).getValue();
      }
      l_message = l_value;
    }
    p_context.writeLog("FootPrintActivity", "write", l_message, l_enumType, l_mode);
    // The message is returned as is; execute upper-cases it for the result, e.g. "done" becomes
    // "DONE".
    l_result = l_message;
    return l_result;
  }

  /**
   * The raw configuration string is wrapped without parsing here; keys are only read when write
   * runs.
   */
  @Override
  public IProperty getProperty(String p_method, String p_property) {
    return new ActivityProperty(p_property);
  }
}
